/*
 * Shows announcements fetched from a server as an expandable list of sections. onCreate pads the
 * root view by the system bar insets, creates the Norlabex helper and starts download_data, which
 * the refresh menu item also calls. download_data fetches JSON on a worker thread, then on success
 * returns to the UI thread to rebuild the list, animate the progress bar to full and hide it. The
 * downloading flag blocks overlapping starts, and json, task, finishedTask and taskSession are
 * shared between the UI thread and the worker.
 */
package com.norlabex.sgsweather;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementActivity extends AppCompatActivity
{
    /**
     * Number of tasks in one download run; download_data sets it to 1, and updateProgressBar
     * divides by it.
     */
    private int task = 0;
    private int finishedTask = 0;
    private JSONObject json;
    private Norlabex sims;

    /**
     * Tag of the current run; a worker whose captured tag no longer matches stops before touching
     * progress.
     */
    private int taskSession;
    private boolean downloading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement);

        // On API 30 to 34 content is drawn under the system bars, so the inset listener below must
        // pad the root view to keep it clear.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        View rootView = findViewById(R.id.rootView);
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            // Retrieve the system insets (e.g., status bar, navigation bar)
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // Apply padding to the activity's main layout
            v.setPadding(
                    systemBars.left,  // Left inset
                    systemBars.top,   // Top inset
                    systemBars.right, // Right inset
                    systemBars.bottom // Bottom inset
            );

            return insets;
        });

        // The helper is created once per activity instance and is used for the random session tag,
        // the fetch and warnings.
        if(sims==null) sims=new Norlabex(this);
        download_data();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_announcement, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                download_data();
                return true;
            case android.R.id.home:
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void update_annlist()
    {
        // Nothing to show until a download has succeeded.
        if(json==null) return;

        SparseArray<JsonGroup> groups = new SparseArray<JsonGroup>();

        try
        {
            // Expects "section" as an array of titles and "row" as an object keyed by title; for
            // example sections ["A","B"] with rows only for "A" gives two groups, B empty.
            JSONArray all_section = json.getJSONArray("section");
            JSONObject all_row = json.getJSONObject("row");

            for (int i = 0; i < all_section.length(); i++) {
                String sectitle = all_section.getString(i);
                JSONArray secrows = new JSONArray();
                if(all_row.has(sectitle)) {
                    secrows = all_row.getJSONArray(sectitle);
                }
                groups.append(i, new JsonGroup(sectitle, secrows));
            }

        }
        catch(JSONException e)
        {
            // Groups parsed before the error are kept and still shown.
            e.printStackTrace();
        }

        ExpandableListView listView = findViewById(R.id.listView);
        JsonArrayAdapter adapter = new JsonArrayAdapter(this, groups);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Opens only the first section, and only if at least one exists.
        if(groups.size()>0) listView.expandGroup(0);

    }

    private void download_data()
    {
        // A second call while a fetch is running is ignored.
        if(downloading) return;
        taskSession=sims.get_random_number_from(10000,99999);
        // One task per run, none finished yet.
        task=1;finishedTask=0;
        final Context context = this;
        ProgressBar progressBar=findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this,R.drawable.custom_progressbar));
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(1);progressBar.setMax(100);
        // Set before the worker starts, so a second tap meanwhile starts no second download.
        downloading=true;
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // Captures the tag at start so a newer run can be detected after the blocking
                // fetch.
                int session = taskSession;
                json = sims.jsonFromUrl(sims.variable.url_announcement);
                if(session!=taskSession) return;
                finishedTask++;
                // On failure the bar turns red and stays visible, since updateProgressBar is not
                // called; the flag is cleared so refresh can retry.
                if(json==null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressBar.setProgressDrawable(ContextCompat.getDrawable(context,R.drawable.custom_progressbar_red));
                        }
                    });
                    downloading=false;
                    sims.warning("Failed to connect server, please retry.");
                    return;
                }
                downloading=false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        update_annlist();
                        // Marking every task finished makes the bar animate to 100 percent.
                        finishedTask=task;
                        updateProgressBar();
                    }
                });
            }
        });
        thread.start();
    }

    private void updateProgressBar() {
        ProgressBar progressBar=findViewById(R.id.progressBar);
        // Target is finishedTask*100/task, e.g. 1*100/1 = 100; with nothing finished it is 1 to
        // match the starting value.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), (finishedTask>0)?finishedTask*100/task:1);
        animation.setDuration(500);  // 0.5 second
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        // Hide the bar shortly after all tasks have finished
        if(finishedTask>=task)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 1000);  // 1 second
    }
}
