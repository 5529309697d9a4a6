/*
 * Adds a SeekBar under the standard preference layout and stores an int between the android:min
 * and android:max attributes. The bar itself runs from 0 to max minus min, so every read adds mMin
 * and every write subtracts it. Each user move is offered to the change listener and is saved only
 * if the listener accepts it. The public draging flag lets listeners tell moves during a drag from
 * the final release.
 */
package com.norlabex.sgsweather;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A preference with a slider. Every position goes to the change listener as an Integer;
 * draging is true while the thumb moves and false for the last position.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    public boolean draging = false;
    private int mMax;
    private int mMin;
    private int mValue;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read from the android namespace once, at construction, with defaults of 100 and 0.
        mMax = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
        mMin = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "min", 0);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // If the default attribute has no int value, the minimum is used.
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Restoring reads the saved int with the current mValue, 0 at first, as the fallback.
        // Otherwise the default is cast and must be an Integer.
        mValue = restoreValue ? getPersistedInt(mValue) : (Integer) defaultValue;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = (LinearLayout) super.onCreateView(parent);
        layout.setOrientation(LinearLayout.VERTICAL);
        SeekBar seekBar = new SeekBar(getContext());
        // For example, min 10 and max 60 give a bar of 0..50, and a stored value of 25 sits at
        // progress 15.
        seekBar.setMax(mMax - mMin);
        seekBar.setProgress(mValue - mMin);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user moves are forwarded, so setting the progress in code does not feed the stored
        // value back through the listener.
        if (fromUser) setValue(progress + mMin);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        draging = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Cleared before the last setValue so that the listener sees false for the final position.
        draging = false;
        setValue(seekBar.getProgress() + mMin);
    }

    private void setValue(int value) {
        // When the listener returns false, both the field and the saved value stay unchanged,
        // although the bar stays where the user left it.
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(value);
        }
    }
}
