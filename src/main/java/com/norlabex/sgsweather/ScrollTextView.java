package com.norlabex.sgsweather;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * A one-line TextView whose text scrolls sideways from right to left, one pass taking
 * getRndDuration() ms, then starting again.
 */
public class ScrollTextView extends TextView {
    private Scroller mSlr;
    private int mRndDuration = 30000;
    private int mXPaused = 0;
    private boolean mPaused = true;

    public ScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        setEllipsize(null);
    }

    /**
     * Starts a pass from the right edge.
     */
    public void startScroll() {
        // the text begins just outside the right edge
        mXPaused = -1 * getWidth();
        mPaused = true;
        resumeScroll();
    }

    /**
     * Goes on from where the text was paused.
     */
    public void resumeScroll() {
        if (!mPaused) return;
        setHorizontallyScrolling(true);
        mSlr = new Scroller(getContext(), new LinearInterpolator());
        setScroller(mSlr);

        int scrollingLen = calculateScrollingLen();
        int distance = scrollingLen - (getWidth() + mXPaused);
        int duration = scrollingLen > 0 ? (int) ((long) mRndDuration * distance / scrollingLen) : 0;

        setVisibility(VISIBLE);
        mSlr.startScroll(mXPaused, 0, distance, 0, Math.max(0, duration));
        invalidate();
        mPaused = false;
    }

    /**
     * Length of one pass: the text plus the view's width.
     */
    private int calculateScrollingLen() {
        TextPaint tp = getPaint();
        Rect rect = new Rect();
        String strTxt = getText().toString();
        tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
        return rect.width() + getWidth();
    }

    /**
     * Stops the text where it is.
     */
    public void pauseScroll() {
        if (mSlr == null || mPaused) return;
        mPaused = true;
        mXPaused = mSlr.getCurrX();
        mSlr.abortAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mSlr == null || mPaused) return;
        if (mSlr.isFinished()) {
            startScroll();
        }
    }

    public int getRndDuration() {
        return mRndDuration;
    }

    public void setRndDuration(int duration) {
        this.mRndDuration = duration;
    }

    public boolean isPaused() {
        return mPaused;
    }
}
