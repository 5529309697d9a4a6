/*
 * Base fragment for a swipe-to-refresh screen: it inflates fragment_norlabex, connects the
 * WaveSwipeRefreshLayout to itself, and sends both resume and pull-down through refresh().
 * refresh() allows at most one download_data() per 10 seconds and calls update_view() for requests
 * inside that window; both are public hooks that do little in this class. The host activity must
 * implement OnFragmentInteractionListener, which gets a Bundle asking it to load ads after each
 * pull-down refresh. The landscape flag is updated from the resource configuration on view
 * creation, on configuration change and in update_view().
 */
package com.norlabex.sgsweather;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Date;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

public class NorlabexFragment extends Fragment implements WaveSwipeRefreshLayout.OnRefreshListener {
    /**
     * Time the last download began; it is null until the first refresh, so the first call always
     * takes the download branch.
     */
    protected Date lastDownload;
    protected Norlabex sims;
    protected MyDatabase myDB;
    /**
     * Written by updateOrientation(); true after the configuration last reported landscape.
     */
    protected Boolean landscape = false;
    protected Location location = null;
    /**
     * When true, onResume() calls refresh(), so coming back to the fragment runs the throttled
     * download again.
     */
    protected Boolean resumeRefresh = true;
    protected Boolean forceRefresh = false;
    protected OnFragmentInteractionListener mListener;
    protected WaveSwipeRefreshLayout mWaveSwipeRefreshLayout;
    protected int tabIndex;

    public NorlabexFragment() {
    }

    public NorlabexFragment(Norlabex sims, MyDatabase myDB, int tabIndex) {
        this.sims = sims;
        this.myDB = myDB;
        this.tabIndex = tabIndex;

        if (this.sims == null) Norlabex.getInstance(getContext());
    }

    public void setLocation(Location location){
        this.location = location;
    }

    public void shareStart(){
    }

    public void shareEnd(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_norlabex, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateOrientation();
        init_view();
    }

    @Override
    public void onResume() {
        // Logs the class name and, through an anonymous class's enclosing method, the name of the
        // running method (here onResume).
        Log.d("ddddddbg", this.getClass().getSimpleName() + " -> " + new Object() {}.getClass().getEnclosingMethod().getName());
        super.onResume();

        if (resumeRefresh) refresh();
    }

    public void init_view() {
        Log.d("initView", "Norlabex Fragment -> initView");

        // getView() is non-null because init_view() runs from onViewCreated(); findViewById
        // returns null if the layout lacks main_swipe, so every later use checks for null.
        mWaveSwipeRefreshLayout = getView().findViewById(R.id.main_swipe);
        if (mWaveSwipeRefreshLayout != null) {
            mWaveSwipeRefreshLayout.setColorSchemeColors(Color.WHITE, Color.WHITE);
            // Pull-down gestures arrive in onRefresh() below.
            mWaveSwipeRefreshLayout.setOnRefreshListener(this);
            mWaveSwipeRefreshLayout.setWaveColor(Color.argb(255, 0, 0, 0));
            // The drop height is 15% of the layout's height once laid out, e.g. 1000 px gives 150 px.
            mWaveSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mWaveSwipeRefreshLayout.setMaxDropHeight((int)(mWaveSwipeRefreshLayout.getHeight() * 0.15f));
                }
            });
        }

    }

    public void refresh() {
        Log.d("ddddddbg", this.getClass().getSimpleName() + " -> " + new Object() {}.getClass().getEnclosingMethod().getName());

        // Creates the Norlabex helper on first need, so code after refresh(), such as onRefresh(),
        // can read sims.
        if (sims == null) sims = new Norlabex(getContext());

        // Starts the wave animation for calls that did not come from a gesture, such as
        // onResume(); after a pull-down it is already refreshing.
        if (mWaveSwipeRefreshLayout != null && !mWaveSwipeRefreshLayout.isRefreshing()) {
            Log.d("fragment", "show refresh animation");
            mWaveSwipeRefreshLayout.setRefreshing(true);
        }

        // Skip the download when the last one started less than 10 seconds ago
        if (lastDownload != null && (Math.abs(lastDownload.getTime() - System.currentTimeMillis())) < 10000) {
            // Math.abs also treats a clock that moved backwards as recent; e.g. a previous start 4
            // s ago comes here, stopping the animation and calling update_view(), while 12 s ago
            // goes to the download branch.
            if (mWaveSwipeRefreshLayout != null && mWaveSwipeRefreshLayout.isRefreshing()) mWaveSwipeRefreshLayout.setRefreshing(false);
            update_view();
        } else {
            // The time is stamped before download_data() starts, so a second refresh within 10 s
            // is skipped even while the first download is still running.
            lastDownload = new Date();
            download_data();
        }
    }

    public void download_data() {
    }

    /**
     * Base step for showing data: only refreshes the landscape flag.
     */
    public void update_view() {
        updateOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ddddddbg", this.getClass().getSimpleName() + " -> " + new Object() {}.getClass().getEnclosingMethod().getName());
        super.onConfigurationChanged(newConfig);
        updateOrientation();
    }

    /**
     * getContext() is null before attach and after detach, when getResources() would throw;
     * orientations other than portrait or landscape leave the flag unchanged.
     */
    public void updateOrientation() {
        if (getContext() != null) {
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    landscape = false;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    landscape = true;
                    break;
            }
        }
    }

    @Override
    public void onRefresh() {
        // refresh() runs first, so sims is non-null before its variable fields are read below.
        refresh();

        if (mListener != null) {
            Bundle bundle = new Bundle();
            // Asks the host to load ads, using the action key and value held in sims.variable.
            bundle.putString(sims.variable.param_action, sims.variable.value_load_ads);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface fails at attach time rather than on the first
        // refresh.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so onRefresh() stops sending bundles to a detached host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Bundle bundle);
    }
}
