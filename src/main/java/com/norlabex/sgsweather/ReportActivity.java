/*
 * Shows today's sun, tide and moon details from weather JSON cached in MyDatabase. onCreate loads
 * stored info, looks up the entry keyed by Norlabex.getDate(0), fills six text views and tints the
 * moon image whose view id matches the entry's "moon" file name. The root layout pads itself by
 * the system-bar insets and switches between horizontal and vertical orientation when
 * onConfigurationChanged is delivered.
 */
package com.norlabex.sgsweather;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends AppCompatActivity {
    private Norlabex sims;
    private MyDatabase myDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        // Edge-to-edge layout on Android 11 to 14
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // Padding the root layout by the system-bar insets keeps the content clear of the status
        // and navigation bars when the window draws edge-to-edge.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reportLayout), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            return windowInsets;
        });

        sims = new Norlabex(this);
        myDB = new MyDatabase(this);
        // The Norlabex helper is given this same database instance, so both read one loaded set of
        // params.
        sims.myDB = myDB;
        // Called before myDB.param is read below.
        myDB.get_info();

        // When the cached JSON is missing or empty, the layout keeps its default texts.
        if (myDB.param.get(sims.variable.param_weather_json) != null && !myDB.param.get(sims.variable.param_weather_json).isEmpty()) {
            try {
                // The JSON must contain a key equal to today's getDate(0) string. If it does not,
                // the first getJSONObject(today) throws JSONException and no field is set.
                String today = sims.getDate(0);
                JSONObject weatherJson = new JSONObject(myDB.param.get(sims.variable.param_weather_json));
                // This only checks that the JSON is non-empty, not that it contains today's entry.
                if (weatherJson.length() >= 1) {
                    ((TextView) findViewById(R.id.textSunrise)).setText(weatherJson.getJSONObject(today).getString("sunraise"));
                    ((TextView) findViewById(R.id.textSunset)).setText(weatherJson.getJSONObject(today).getString("sunset"));
                    ((TextView) findViewById(R.id.textLowTide)).setText(weatherJson.getJSONObject(today).getString("lowtide").replace(", ", ",\n"));
                    ((TextView) findViewById(R.id.textHighTide)).setText(weatherJson.getJSONObject(today).getString("hightide").replace(", ", ",\n"));
                    ((TextView) findViewById(R.id.textMoonLight)).setText(weatherJson.getJSONObject(today).getString("moonlight")+"%");
                    ((TextView) findViewById(R.id.textMoonPhase)).setText(weatherJson.getJSONObject(today).getString("moonphase"));

                    // actual moon tint
                    ImageView myMoon = findViewById(getResources().getIdentifier(weatherJson.getJSONObject(today).getString("moon").replace(".jpg", ""), "id", getPackageName()));
                    // getIdentifier returns 0 when no view id has the given name, and findViewById
                    // then gives null. For a "moon" value of "name.jpg", the view with id name is
                    // tinted yellow by multiplying.
                    if (myMoon != null)
                        myMoon.setColorFilter(Color.parseColor(sims.variable.color_yellow), PorterDuff.Mode.MULTIPLY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returning true makes the inflated report menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The action-bar home button behaves like Back and returns to the previous screen.
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientations other than landscape and portrait leave the layout direction unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((LinearLayout) findViewById(R.id.reportLayout)).setOrientation(LinearLayout.HORIZONTAL);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((LinearLayout) findViewById(R.id.reportLayout)).setOrientation(LinearLayout.VERTICAL);
        }
    }
}
