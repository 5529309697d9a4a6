// Stand-in for jp.co.recruit_lifestyle's WaveSwipeRefreshLayout (not served here): the served
// androidx SwipeRefreshLayout does the pull-to-refresh; the wave colour and drop height only
// style the original's animation.
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {
    public interface OnRefreshListener {
        void onRefresh();
    }

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener::onRefresh);
    }

    public void setWaveColor(int argb) {
        setProgressBackgroundColorSchemeColor(argb);
    }

    public void setMaxDropHeight(int height) {
        if (height > 0) setDistanceToTriggerSync(height);
    }
}
