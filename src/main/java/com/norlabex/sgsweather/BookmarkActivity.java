/*
 * Shows the user's bookmarks from the local "bookmark" table in an expandable list and keeps alert
 * bookmarks in step with a server. onCreate opens the database, shares it with the Norlabex
 * helper, draws the list and starts a background download. The refresh menu item and every return
 * from the add/edit screen start that same download. download_data fetches the alert list on a
 * worker thread, swaps the local alert rows for the server's rows, then redraws the list and
 * animates the progress bar on the UI thread. The delete and alert-switch handlers read the row's
 * ContentValues from the tapped view's tag, call the server first, and change the local row only
 * after it answers status "yes". The fields taskSession, task, finishedTask and downloading are
 * written from both the UI thread and worker threads.
 */
package com.norlabex.sgsweather;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends AppCompatActivity {


    /**
     * Helper used for server URLs and requests, warnings and random numbers; created once in
     * onCreate and given this activity's database.
     */
    private Norlabex sims;

    /**
     * Last alert-list response, written and read only by the download thread.
     */
    private JSONObject json;
    /**
     * Id of the current download, drawn from 10000 to 99999; the download thread applies its
     * result only if this still matches the value it read when it began running.
     */
    private int taskSession;
    /**
     * Number of steps in a download; download_data sets it to 1 and updateProgressBar divides by
     * it.
     */
    private int task = 0;
    /**
     * Steps done so far; progress shown is finishedTask*100/task.
     */
    private int finishedTask = 0;

    /**
     * Opened in onCreate and shared with sims, so both read and write the same database object.
     */
    private MyDatabase myDB;
    /**
     * Guards download_data so only one download thread runs at a time; reset by the thread when it
     * ends.
     */
    private boolean downloading = false;


    // override construct
    public BookmarkActivity(){}

    /**
     * onCreate always creates a new MyDatabase, so the value stored here is replaced once the
     * activity is created.
     */
    public BookmarkActivity(MyDatabase myDb){
        this.myDB = myDb;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);

        // Android 11+ to make properly full screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Lets the layout draw under the status and navigation bars; the insets listener below
            // then pads the root view so content is not hidden behind them.
            getWindow().setDecorFitsSystemWindows(false);
        }

        // Apply window insets listener to handle edge-to-edge layout
        final View rootView = findViewById(R.id.rootView);
        // Pads the root view by the system bar insets and returns them unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return windowInsets;
        });

        // activate norlabex class
        if (sims == null) {
            // Only created when absent, so a second onCreate on the same instance keeps the
            // existing helper.
            sims = new Norlabex(BookmarkActivity.this);
        }

        // connect database
        myDB = new MyDatabase(BookmarkActivity.this);
        // Must run before the select in update_bookmarklist and before any download writes rows.
        myDB.init_db();
        // Norlabex uses the same database object as this activity.
        sims.myDB = myDB;

        // show data
        update_bookmarklist();

        // Auto download json data
        download_data();

        // Built only for what its constructor does; the instance is not kept.
        new NorlabexNotification(BookmarkActivity.this);

    }

    // activate action bar menu right top
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_bookmark, menu);
        return true;
    }


    // item selected from menu right top
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // refresh and new_bookmark map to the methods below; other ids fall through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                download_data();
                return true;

            case R.id.new_bookmark:
                new_bookmark();
                return true;

            case android.R.id.home:
                // The home (up) arrow behaves like the back button.
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    // Method to generate List View Data
    private void update_bookmarklist()
    {
        // prepare data array
        SparseArray<BookmarkGroup> listData = new SparseArray<>();

        // select db data here
        List<ContentValues> results = myDB.select("bookmark", null, null, "alert desc,alert_dt desc",0);

        // retrieve data
        for (int i = 0; i < results.size(); i++)
        {
            // Each row becomes one group, and the same row is added as its only child, so every
            // group expands to show its own data.
            BookmarkGroup group = new BookmarkGroup(results.get(i));
            group.children.add(results.get(i)); // default dititle add 1st child as well.
            // Keys run 0 to n-1 in query order, so alert rows come first and, among rows with the
            // same alert value, the latest alert_dt comes first.
            listData.append(i, group);
        }

        // load list view with adaptor
        ExpandableListView listView = findViewById(R.id.listViewBookmark);
        // A new adapter is built on every call, so the list always reflects the current table.
        BookmarkArrayAdapter adapter = new BookmarkArrayAdapter(this, listData);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // download latest data to db from server
    private void download_data(){
        // A tap on refresh while a download runs is ignored instead of starting a second thread.
        if( downloading == true){ return; }

        // generate session number
        taskSession = sims.get_random_number_from(10000,99999);
        // A download has a single step, so progress jumps from 1 to 100 when it finishes.
        task = 1;
        finishedTask = 0;

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(BookmarkActivity.this, R.drawable.custom_progressbar));
        progressBar.setVisibility(View.VISIBLE);
        // Starts at 1 of 100 so the bar is visible but nearly empty while the request runs.
        progressBar.setProgress(1);
        progressBar.setMax(100);


        // Set before the thread starts, so a second request meanwhile starts no second download.
        downloading = true;
        // run a thread
        new Thread(new Runnable() {
            public void run() {

                // download latest alert list
                final int taskSessionThread = taskSession;
                // Blocking request on the worker thread; a null result is treated as a failed
                // connection below.
                json = sims.jsonFromUrl(sims.getUrlAlertList());
                // If the session changed while waiting, this thread does nothing further.
                if (taskSessionThread == taskSession) {
                    finishedTask += 1;



                    // no data send back
                    if (json == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The bar stays visible in red, because updateProgressBar, which
                                // hides it, is not reached on this path.
                                progressBar.setProgressDrawable(ContextCompat.getDrawable(BookmarkActivity.this, R.drawable.custom_progressbar_red));
                            }
                        });
                        // show error message and return
                        sims.warning("Failed to connect server, please retry.");
                        // Cleared so a later refresh can retry.
                        downloading = false;
                        return;
                    }

                    try {
                        // Load alert list to DB
                        JSONArray jsonArray = json.getJSONArray("alert");

                        // delete old alert data
                        myDB.delete("bookmark","alert=?", new String[]{ "1"});

                        // Each array element becomes one row whose columns are the element's keys.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ContentValues thisRow = new ContentValues();

                            Iterator<String> iter = jsonObject.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // Values are stored as strings; getString converts numbers and
                                    // booleans to text.
                                    thisRow.put(key, jsonObject.getString(key));
                                } catch (JSONException e) {

                                }
                            }

                            // Rows are written one by one after the old alert rows are deleted, so
                            // the table then holds exactly the server's alert list plus the local
                            // non-alert rows.
                            myDB.replace_bookmark(thisRow);
                        }
                    }  catch (JSONException e) {
                        // If "alert" is missing, getJSONArray throws before the delete, so old
                        // alert rows stay; the flag is still cleared and the list redrawn below.
                        e.printStackTrace();

                    }

                    // Cleared on the worker thread before the redraw is posted, so a new download
                    // may start while the UI update is pending.
                    downloading = false;


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update_bookmarklist();

                            // Marks all steps done: with task 1 the bar animates to 1*100/1 = 100
                            // and is then hidden.
                            finishedTask = task;
                            updateProgressBar();
                        }
                    });
                }
            }
        }).start();
    }

    // Progress bar animation
    private void updateProgressBar(){
        final ProgressBar progressBar = findViewById(R.id.progressBar);
        // Animates from the current value to finishedTask*100/task, or to 1 while nothing has
        // finished; e.g. 1 of 1 gives 100.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress",
                progressBar.getProgress(), finishedTask > 0 ? finishedTask*100/task : 1);
        // Half a second with deceleration, so the bar eases into its new value.
        progressAnimator.setDuration(500);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();

        // Delay hide process bar
        if(finishedTask >= task) {
            // Hides the bar one second later, after the 500 ms animation has ended, and only once
            // all steps are done.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }, 1000);
        }
    }

    // New bookmark activity
    private void new_bookmark(){
        Intent intent = new Intent(BookmarkActivity.this, BookmarkAddActivity.class);
        // Request code 1; onActivityResult ignores the codes and simply downloads again.
        startActivityForResult(intent, 1);
    }

    /** Called when the user taps the delete button */
    public void delete_bookmark(View view) {

        // Expects the tag to hold the row's ContentValues; taps on views with no tag or no id are
        // ignored.
        if(view.getTag() != null) {
            final ContentValues data = (ContentValues) view.getTag();
            if (data.get("id") != null) {
                // alert on server too
                if (data.getAsInteger("alert") == 1) {
                    // Alert bookmarks must be removed on the server first; the local row is
                    // deleted only when the server answers "yes".
                    new Thread(new Runnable() {
                        public void run() {

                            JSONObject json = sims.jsonFromUrl(sims.getUrlAlertDelete(data.getAsString("id")));
                            try {
                                if (json != null) {
                                    // A missing status key throws JSONException, which is caught
                                    // below and shown as the generic failure message.
                                    String result = json.getString("status");
                                    if (result.equalsIgnoreCase("yes")) {
                                        // delete on local db too
                                        myDB.delete("bookmark", "id=?", new String[]{ data.getAsString("id") });
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                update_bookmarklist();
                                            }
                                        });
                                    }
                                    else {
                                        // delete failed
                                        sims.warning(getString(R.string.msg_update_server_failed));
                                    }
                                }
                                else {
                                    sims.warning(getString(R.string.msg_update_server_failed));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                sims.warning(getString(R.string.msg_update_server_failed));
                            }



                        }
                    }).start();
                }
                else
                {
                    // Rows without an alert are removed locally at once with no server call; the
                    // tap arrives on the UI thread, so the posted redraw runs right away.
                    myDB.delete("bookmark", "id=?", new String[]{ data.getAsString("id") });
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update_bookmarklist();
                        }
                    });

                }
            }

        }
    }


    /** Called when the user taps the edit button */
    public void edit_bookmark(View view) {

        Intent intent = new Intent(BookmarkActivity.this, BookmarkAddActivity.class);
        // Passes the row's id so BookmarkAddActivity can load the bookmark for editing.
        intent.putExtra("editID",((ContentValues) view.getTag()).getAsString("id"));
        startActivityForResult(intent, 1);
    }

    //someone who's called your activity telling you that they have returned a result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result, even a cancelled edit, triggers a fresh download so the list matches the
        // server.
        super.onActivityResult(requestCode, resultCode, data);
        // code to run when other activity returns info to this activity.
        download_data();
    }


    /** Called when the user taps the alert switch */
    public void alert_switch_on(View view) {

        if(view.getTag() != null) {
            final ContentValues data = (ContentValues) view.getTag();
            if (data.get("id") != null) {
                // The server call runs off the UI thread; all UI work is posted back with
                // runOnUiThread.
                new Thread(new Runnable() {
                    // Kept for the dialog and the settings intent, where a bare this would mean
                    // the inner anonymous class.
                    final BookmarkActivity context = BookmarkActivity.this;

                    public void run() {

                        // Sends the row's id, location and coordinates so the server can register
                        // an alert for this bookmark.
                        JSONObject json = sims.jsonFromUrl(sims.getUrlAlertAdd(data.getAsString("id"), data.getAsString("location"), data.getAsDouble("lat"), data.getAsDouble("lng")));
                        try {
                            if (json != null) {
                                String result = json.getString("status");
                                if (result.equalsIgnoreCase("yes")) {
                                    // change data & save into db to show on UI
                                    data.remove("alert");
                                    // data is the tag's own object, so the row's tag also shows
                                    // the alert as on before the list is rebuilt.
                                    data.put("alert", "1");
                                    myDB.replace_bookmark(data);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            update_bookmarklist();
                                        }
                                    });
                                } else {
                                    // Generic failure text, used unless the server supplies a
                                    // non-empty msg.
                                    String msg = getString(R.string.msg_update_server_failed);
                                    // If the reply has no msg key, getString throws and the catch
                                    // below shows the generic message.
                                    if (json!=null && !json.getString("msg").equalsIgnoreCase("")) {
                                        msg = json.getString("msg");
                                        // A buymore key switches from a plain warning to a dialog
                                        // with a button that opens the settings screen.
                                        if (json.has("buymore")){
                                            final String finalMsg = msg;
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(context)
                                                            .setTitle("Message")
                                                            .setMessage(finalMsg)

                                                            .setNegativeButton(R.string.msg_buy_more, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Opens SettingActivity from the dialog's buy-more
                                                                    // button.
                                                                    Intent intent = new Intent(context, SettingActivity.class);
                                                                    startActivity(intent);
                                                                }
                                                            })
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // do nothing
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                            .show();
                                                }
                                            });
                                            // Skips the plain warning below, since the dialog
                                            // already shows the message.
                                            return;
                                        }
                                    }
                                    // Shows the server's msg when present, otherwise the generic
                                    // failure text.
                                    sims.warning(msg);
                                }
                            } else {
                                sims.warning(getString(R.string.msg_update_server_failed));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            sims.warning(getString(R.string.msg_update_server_failed));
                        }

                    }
                }).start();
            }
        }
    }

    /** Called when the user taps the alert switch */
    public void alert_switch_off(View view) {

        if(view.getTag() != null) {
            final ContentValues data = (ContentValues) view.getTag();
            if (data.get("id") != null) {

                // change data & save into db to show on UI
                data.remove("alert");
                // The tag's values are set to off before the request; the database row is written
                // only after the server agrees.
                data.put("alert", "0");
                new Thread(new Runnable() {
                    public void run() {

                        // Uses the same delete call as deleting an alert bookmark, but here the
                        // local row is kept with alert set to 0.
                        JSONObject json = sims.jsonFromUrl(sims.getUrlAlertDelete(data.getAsString("id")));
                        try {
                            if (json != null) {
                                String result = json.getString("status");
                                if (result.equalsIgnoreCase("yes")) {

                                    // change data & save into db to show on UI
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The database write runs on the UI thread here,
                                            // unlike alert_switch_on, which writes on the worker
                                            // thread.
                                            myDB.replace_bookmark(data);
                                            update_bookmarklist();
                                        }
                                    });


                                } else {
                                    // delete failed
                                    sims.warning(getString(R.string.msg_update_server_failed));
                                }
                            } else {
                                sims.warning(getString(R.string.msg_update_server_failed));
                            }
                        } catch (JSONException e) {
                            // Any malformed reply ends in the same generic warning as a failed
                            // request.
                            e.printStackTrace();
                            sims.warning(getString(R.string.msg_update_server_failed));
                        }

                    }
                }).start();
            }
        }
    }

}
