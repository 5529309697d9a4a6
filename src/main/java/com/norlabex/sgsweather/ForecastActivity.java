/*
 * Shows a daily forecast from data cached in the local database and an hourly forecast fetched
 * from the network. onCreate opens the database, gives it to the Norlabex helper, starts the
 * network download and fills the daily row from the cached JSON string stored under
 * param_weather_json. download_data fetches weather_3hr on a worker thread, then on the UI thread
 * builds the expandable hourly list and animates the progress bar; the refresh menu item runs it
 * again. The fields taskSession, finishedTask, downloading and json are shared between the UI
 * thread and the worker thread.
 */
package com.norlabex.sgsweather;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastActivity extends AppCompatActivity {
    private Norlabex sims;
    /**
     * Five-digit random id of the latest download; each worker compares it with the value it read
     * when it began running.
     */
    private int taskSession;
    /**
     * task is the number of steps in a download, set to 1 in download_data, and finishedTask
     * counts the steps done; updateProgressBar turns the two into a percentage.
     */
    private int task=0, finishedTask=0;
    private boolean downloading=false;
    private MyDatabase myDB;
    private JSONObject json;

    public ForecastActivity(){

    }

    public ForecastActivity(MyDatabase mdb){
        // onCreate replaces myDB with a new MyDatabase, so the instance passed here is not the one
        // the screen ends up using.
        myDB=mdb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forecast);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R && Build.VERSION.SDK_INT<Build.VERSION_CODES.VANILLA_ICE_CREAM){
            getWindow().setDecorFitsSystemWindows(false);
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootView), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        if(sims==null) {
            sims = new Norlabex(this);
        }

        //init database
        myDB=new MyDatabase(this);
        // init_db runs before sims, download_data or update_daily_forecast touch myDB.
        myDB.init_db();
        // Norlabex shares this database instance.
        sims.myDB = myDB;

        // The download runs on a worker thread, so the daily forecast is drawn from the cached
        // JSON right away without waiting for the download.
        download_data();
        update_daily_forecast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_forecast, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button in the action bar behaves like back.
        if(id==android.R.id.home) {
            super.onBackPressed();
            return true;
        } else if (id == R.id.refresh) {
            download_data();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns early while a download runs. Each call starts a new session id, so a
     * result fetched under an older session is dropped.
     */
    private void download_data(){
        if(downloading){
            return;
        }

        taskSession=sims.get_random_number_from(10000,99999);
        task=1;
        finishedTask=0;

        ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(this,R.drawable.custom_progressbar));
        progressBar.setVisibility(View.VISIBLE);
        // Progress starts at 1 of 100 so that a sliver shows before any step finishes.
        progressBar.setProgress(1);
        progressBar.setMax(100);

        final ProgressBar finalProgressBar=progressBar;
        final Context context=this;
        // Set before the worker starts, so a second tap meanwhile starts no second download.
        downloading=true;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                int taskSessionLocal=taskSession;
                json=sims.jsonFromUrl(sims.variable.weather_3hr);
                // If the session changed while jsonFromUrl ran, this worker returns without
                // touching the UI and without clearing downloading.
                if(taskSession!=taskSessionLocal){
                    return;
                }
                finishedTask+=1;
                // On a null result the bar turns red and stays visible, because updateProgressBar
                // is not called; downloading is cleared so that refresh can try again.
                if(json==null){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            finalProgressBar.setProgressDrawable(ContextCompat.getDrawable(context,R.drawable.custom_progressbar_red));
                        }
                    });
                    sims.warning("Failed to connect server, please retry.");
                    downloading=false;
                    return;
                }

                // The list and the bar are updated on the UI thread; setting finishedTask to task
                // forces the bar to 100 percent.
                runOnUiThread(new Runnable() {
                    public void run() {
                        update_hourly_forecast();
                        finishedTask=task;
                        updateProgressBar();
                    }
                });
                downloading=false;
            }
        });
        worker.start();
    }

    private void updateProgressBar(){

        ProgressBar progressBar = findViewById(R.id.progressBar);
        // Animates from the current progress to finishedTask*100/task, for example 1 of 1 gives
        // 100; with no step finished the target stays at 1.
        ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), finishedTask>0? finishedTask*100/task:1);
        animation.setDuration(500);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();

        final ProgressBar finalProgressBar=progressBar;
        // Once every step is done the bar is hidden one second later, after the 500 ms animation
        // has ended.
        if(finishedTask>=task){
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            finalProgressBar.setVisibility(View.INVISIBLE);
                        } },
                    1000);
        }
    }

    private void update_daily_forecast(){
        // With no cached forecast nothing is drawn, and the daily views keep what the layout gave
        // them.
        if(myDB.param.get(sims.variable.param_weather_json)==null || myDB.param.get(sims.variable.param_weather_json).isEmpty()){
            return;
        }

        try {
            JSONObject json=new JSONObject(myDB.param.get(sims.variable.param_weather_json));
            if(json.length()<1){
                return;
            }
            int i, n;
            String date_string;
            TextView txtView;
            ImageView imgView;
            Resources res=getResources();

            //find starting date
            if(!json.has(sims.getDate(-86400))){
                i=1;
            }else{
                i=0;
            }
            n=i+7;

            //put data
            int j=1;
            // j runs from 1 to 7 apart from i, and picks the views named textMaxTemp, textMinTemp,
            // textDay and imageIcon with that number.
            for(;i<n;i++){
                date_string=sims.getDate(i*86400);
                if(json.getJSONObject(date_string)!=null){
                    txtView=((TextView)findViewById(res.getIdentifier("textMaxTemp" + j, "id", getPackageName())));
                    txtView.setText(json.getJSONObject(date_string).getString("max_temp"));
                    int temp=sims.parseInt(txtView.getText().toString());
                    // Temperatures from 21 to 40 choose temp_color[temp-21], for example 25 uses
                    // index 4; any other value, including a non-number, shows in white.
                    if(temp>20 && temp<41){
                        txtView.setTextColor(Color.parseColor(sims.variable.temp_color[temp-21]));
                    }else {
                        txtView.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    txtView=((TextView)findViewById(res.getIdentifier("textMinTemp" + j, "id", getPackageName())));
                    txtView.setText(json.getJSONObject(date_string).getString("min_temp"));
                    temp=sims.parseInt(txtView.getText().toString());
                    if(temp>20 && temp<41){
                        txtView.setTextColor(Color.parseColor(sims.variable.temp_color[temp-21]));
                    }else {
                        txtView.setTextColor(Color.parseColor(sims.variable.color_white));
                    }

                    txtView=((TextView)findViewById(res.getIdentifier("textDay" + j, "id", getPackageName())));
                    // The label is the abbreviated weekday name for i days ahead, upper-cased; Sat
                    // and Sun get an orange background and every other day a white one.
                    txtView.setText(sims.getDateFormat(i*86400,"EEE").toUpperCase());
                    if(txtView.getText().toString().equalsIgnoreCase("Sat") || txtView.getText().toString().equalsIgnoreCase("Sun")){
                        txtView.setBackgroundColor(Color.parseColor(sims.variable.color_orange));
                    }else{
                        txtView.setBackgroundColor(Color.WHITE);
                    }

                    imgView=((ImageView)findViewById(res.getIdentifier("imageIcon" + j, "id", getPackageName())));
                    // The icon comes from the pic field: its ".png" suffix is removed and the rest
                    // is looked up as a mipmap resource name.
                    imgView.setImageResource(getResources().getIdentifier("@mipmap/"+json.getJSONObject(date_string).getString("pic").replace(".png",""), null, getPackageName()));
                }
                j++;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void update_hourly_forecast(){
        // Rebuilds the list from the downloaded json: "section" lists the group names in order,
        // and data[name] holds each group's rows as JSON objects.
        if(json==null){
            return;
        }
        try {
            SparseArray<ForecastGroup> groups = new SparseArray<ForecastGroup>();
            JSONArray array = json.getJSONArray("section");
            for (int i = 0, n = array.length(); i < n; i++) {
                String section = array.getString(i);
                ForecastGroup group = new ForecastGroup(section);
                JSONArray rows = json.getJSONObject("data").getJSONArray(section);
                for(int j = 0, m = rows.length(); j < m; j++) {
                    group.children.add(rows.getJSONObject(j));
                }

                // Groups are keyed by their position i, which matches the indexes expanded below.
                groups.append(i, group);
            }

            ExpandableListView listView = findViewById(R.id.listViewHour);
            ForecastArrayAdapter adapter = new ForecastArrayAdapter(this, groups);
            listView.setAdapter(adapter);
            // Each refresh sets a new adapter, and every group is then expanded so all hourly rows
            // show without tapping.
            adapter.notifyDataSetChanged();

            for (int i = 0, n = array.length(); i < n; i++) {
                listView.expandGroup(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
