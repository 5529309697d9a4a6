/*
 * Shows the crowdsourced photo grid. download_data fetches the photo list JSON on a worker thread
 * and stores it in data, then calls update_view on the UI thread, which feeds the adapter and
 * attaches it with a grid of 2 columns, or 4 in landscape. The camera button and photo taps go to
 * the host through mListener.onFragmentInteraction with upload or view actions. The static
 * uploaded flag, also set by the activity, limits the automatic upload prompt for short lists to
 * one per process.
 */
package com.norlabex.sgsweather;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

public class CrowdsourcePhotoFragment extends NorlabexFragment implements CrowdsourcePhotoAdapter.CrowdsourcePhotoAdapterCallback {
    private RecyclerView mRecyclerView;
    private CrowdsourcePhotoAdapter mAdapter;

    public static Boolean uploaded = false;

    private JSONObject data = new JSONObject();
    /**
     * Column count of the layout manager now attached; update_view compares it with the
     * orientation to decide whether to rebuild the grid.
     */
    private int column = 2;

    public CrowdsourcePhotoFragment() {
        // Required empty public constructor
    }

    public CrowdsourcePhotoFragment(Norlabex norlabex, MyDatabase myDB, int _sub_index) {
        super(norlabex, myDB, _sub_index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_crowdsource_photo, container, false);

        this.mRecyclerView = rootView.findViewById(R.id.cardRecyclerView);

        this.column = landscape ? 4 : 2;

        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), this.column);

        mRecyclerView.setLayoutManager(mLayoutManager);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void init_view() {
        super.init_view();

        // The camera button lives in the activity layout, not in this fragment's view, so it is
        // looked up through getActivity.
        ImageButton btnCamera = getActivity().findViewById(R.id.btnCamera);
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString(sims.variable.param_action, sims.variable.value_upload_photo);
                mListener.onFragmentInteraction(bundle);
            }
        });

        this.update_view();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void download_data() {
        super.download_data();

        // The list URL is built by formatting sims.getDate(0) into url_crowdsource_pic.
        final String url = String.format(sims.variable.url_crowdsource_pic, sims.getDate(0));

        new Thread(new Runnable() {
            @Override
            public void run() {
                String json_str = sims.stringFromUrl(url);
                // Two attempts in all; when both fail, the refresh indicator is stopped and data
                // keeps its previous contents.
                if (json_str == null) {
                    json_str = sims.stringFromUrl(url);
                    if (json_str == null) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mWaveSwipeRefreshLayout.setRefreshing(false);
                                }
                            });
                        }
                        return;
                    }
                }

                try {
                    // Replaced on this worker thread; update_view reads it only after the hop to
                    // the UI thread below.
                    data = new JSONObject(json_str);

                    // A list of fewer than five photos, for example 3, triggers an automatic
                    // upload request, but only while uploaded is still false.
                    if (data != null && data.has("list") && data.getJSONArray("list").length() < 5) {
                        if (!uploaded) {
                            uploaded = true;
                            Bundle bundle = new Bundle();
                            bundle.putString(sims.variable.param_action, sims.variable.value_upload_photo);
                            mListener.onFragmentInteraction(bundle);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // getActivity is null once the fragment is detached, so the UI update is skipped
                // then.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update_view();
                            mWaveSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void update_view() {
        super.update_view();

        // The download may finish after the fragment is removed; binding is skipped in that case.
        if (!isAdded()) {
            return;
        }

        // An existing adapter is refilled and refreshed rather than recreated, which keeps its
        // thumbnail cache.
        if (this.mAdapter != null) {
            this.mAdapter.setJson(this.data);
            this.mAdapter.notifyDataSetChanged();
            this.mAdapter.postNotifyDataSetChanged();
        } else {
            this.mAdapter = new CrowdsourcePhotoAdapter(this.sims, this.data, this);
        }

        if (this.mRecyclerView != null) {
            int column = landscape ? 4 : 2;
            // The grid is rebuilt only on first attach or when the column count changes; for
            // example, rotating to landscape turns 2 into 4, so a new GridLayoutManager with 4
            // spans is set and the adapter reattached.
            if ((mRecyclerView.getAdapter() == null) || (this.column != column)) {
                this.column = column;

                GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), this.column);

                mRecyclerView.setLayoutManager(mLayoutManager);
                mRecyclerView.setAdapter(this.mAdapter);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs update_view so the column count follows the inherited landscape flag after
        // rotation.
        this.update_view();
    }

    @Override
    public void onPhotoViewClicked(Bundle bundle) {
        // Photo taps reach the host unchanged, and the host opens the photo viewer for the view
        // action.
        mListener.onFragmentInteraction(bundle);
    }
}
