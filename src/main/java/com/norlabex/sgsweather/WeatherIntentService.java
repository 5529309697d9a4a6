/*
 * Refreshes the home-screen weather widget from JSON weather data, as background work queued
 * through JobIntentService. onHandleWork looks at the JSON stored in MyDatabase under
 * param_weather_json and downloads a new copy when the stored one has no entry for today's GMT+8
 * date or its PSI hour differs from the current hour. DownloadJsonTask is not executed as an
 * AsyncTask; its two steps are called in turn on the job's thread, and onPostExecute stores the
 * result or falls back to the stored copy. Both paths end in buildUpdate, which turns today's
 * entry into texts, colours and icons and pushes them to every instance of WeatherWidget.
 */
package com.norlabex.sgsweather;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherIntentService extends JobIntentService {

    /**
     * JobIntentService needs the same job ID on every enqueue for this class, and enqueueWork
     * below always passes this one.
     */
    static final int JOB_ID = 1002;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, WeatherIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.d("WeatherWidget", "run service, download now !!!!!!!!!!!!!!!!");

        Variable var = new Variable();
        MyDatabase db = MyDatabase.getInstance(this);
        db.init_db();

        // Key of today's entry in the JSON, formatted yyyy-MM-dd in GMT+8, so the day changes at
        // midnight in that zone rather than in the device's zone.
        String today_date = getDate(0);

        String json_data = db.param.get(var.param_weather_json);

        boolean runDownloadData = true;

        if (json_data != null && !json_data.isEmpty()) {
            // A missing today entry, a missing psi1hr_dt field or unparseable text throws
            // JSONException and leaves runDownloadData true, so the data is fetched again.
            try {
                JSONObject jsonObject = new JSONObject(json_data);
                // Cached data is still current if its PSI hour matches the present hour
                runDownloadData = !jsonObject.getJSONObject(today_date).getString("psi1hr_dt").equalsIgnoreCase(getDateFormat(0,"h a"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        if (runDownloadData) {
            String[] params = new String[1];
            // The current GMT+8 date is appended as a query string, so the requested URL differs
            // from day to day.
            params[0] = var.weather_data+"?"+getDate(0);

            // The download and the widget update run here, so the job ends when both are done.
            DownloadJsonTask task = new DownloadJsonTask(this);
            task.onPostExecute(task.doInBackground(params));
        } else {
            if (json_data == null || json_data.isEmpty()) {
                json_data = db.param.get(var.param_weather_json);
            }
            if (json_data != null && !json_data.isEmpty()) {
                db.update_param(var.param_weather_json, json_data);

                ComponentName componentName = new ComponentName(this, WeatherWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                RemoteViews views = buildUpdate(this, json_data);

                // The progress bar is shown, left for one second and then hidden, each time by
                // re-sending the whole views object with only that visibility changed.
                views.setViewVisibility(R.id.progressBar, View.VISIBLE);
                appWidgetManager.updateAppWidget(componentName, views);

                try {
                    Thread.sleep(1*1000);

                    views.setViewVisibility(R.id.progressBar, View.GONE);
                    appWidgetManager.updateAppWidget(componentName, views);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the GMT+8 date shifted by the given number of seconds; for example getDate(-86400)
     * gives the day before today in that zone. A new formatter is made per call, so none is shared
     * between threads.
     */
    public String getDate(int plusMinusSeconds) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date( System.currentTimeMillis()+(plusMinusSeconds*1000) );
        return sdf.format(date);
    }

    /**
     * Same as getDate but with a caller-chosen pattern; with "h a" it yields the hour and AM/PM
     * marker, such as 3 PM, which is what onHandleWork compares with psi1hr_dt.
     */
    public String getDateFormat(int plusMinusSeconds, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        Date date = new Date( System.currentTimeMillis()+(plusMinusSeconds*1000) );
        return sdf.format(date);
    }

    /**
     * Formats the given date in GMT+8; a null date stands for the current time.
     */
    public String getDateFormat(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return sdf.format(date != null ? date: new Date());
    }

    /**
     * Created in onHandleWork, which calls its two steps directly; the stored context is what
     * onPostExecute needs for the database and the widget manager.
     */
    private class DownloadJsonTask extends AsyncTask<String, Void, String> {

        Context context;

        public DownloadJsonTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {

            String result="";
            try {
                // Only params[0] is read, and the whole response is gathered into one string.
                URL url = new URL(params[0]);
                BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined with no separator, which leaves JSON content intact because
                    // line breaks are only whitespace between its tokens.
                    result += inputLine;
                }
                in.close();
                // Text that does not parse counts as a failed download.
                new JSONObject(result);
            } catch(Exception ex){
                Log.e("Error", String.valueOf(ex.getMessage()));
                ex.printStackTrace();
                // A broken download gives nothing, so the stored copy is shown and kept.
                result = "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String json_data) {

            Variable var = new Variable();
            MyDatabase db = MyDatabase.getInstance(context);
            db.init_db();

            // An empty result means the download failed, so the copy already in the database is
            // used instead.
            if (json_data == null || json_data.isEmpty()) {
                json_data = db.param.get(var.param_weather_json);
            }
            if (json_data != null && !json_data.isEmpty()) {
                // A fresh download is stored here, so the next onHandleWork run can compare its
                // psi1hr_dt with the current hour.
                db.update_param(var.param_weather_json, json_data);

                ComponentName componentName = new ComponentName(context, WeatherWidget.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

                RemoteViews views = buildUpdate(context, json_data);

                views.setViewVisibility(R.id.progressBar, View.VISIBLE);
                appWidgetManager.updateAppWidget(componentName, views);

                try {
                    Thread.sleep(1*1000);

                    views.setViewVisibility(R.id.progressBar, View.GONE);
                    appWidgetManager.updateAppWidget(componentName, views);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds the widget views from today's entry in json_data, then attaches click handlers
     * through WeatherWidget.updateAppWidget. Fields are read in order, and a missing key throws
     * JSONException, which is caught below, so the returned views keep only the fields set before
     * that key.
     */
    public RemoteViews buildUpdate(Context context, String json_data) {

        Log.d("WeatherWidget#Service", "run buildUpdate with json String !!!!!!!!!!!!!!! ");

        // Screen width in pixels decides below whether the current temperature gets a degree sign.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {

            Variable var = new Variable();
            MyDatabase db = MyDatabase.getInstance(context);
            db.init_db();

            String today_date = getDate(0);

            JSONObject obj = new JSONObject(json_data);
            int day_temp = 0;
            int night_temp = 0;
            int curr_temp = 0;
            int psi = 0;
            int uv = 0;

            // parseInt yields 0 for text that is not a whole number, so such a temperature falls
            // outside the coloured range and is shown white.
            day_temp = parseInt(obj.getJSONObject(today_date).getString("max_temp"));
            rv.setTextViewText(R.id.textMaxTemp, String.valueOf(day_temp));
            // Only 21 to 40 degrees have colours: the value minus 21 indexes temp_color, so 33
            // uses entry 12; anything else is white.
            if (day_temp > 20 && day_temp < 41) {
                rv.setTextColor(R.id.textMaxTemp, Color.parseColor(var.temp_color[day_temp-21]));
            } else {
                rv.setTextColor(R.id.textMaxTemp, Color.parseColor(var.color_white));
            }

            night_temp = parseInt(obj.getJSONObject(today_date).getString("min_temp"));
            rv.setTextViewText(R.id.textMinTemp, String.valueOf(night_temp));
            if (night_temp > 20 && night_temp < 41) {
                rv.setTextColor(R.id.textMinTemp, Color.parseColor(var.temp_color[night_temp-21]));
            } else {
                rv.setTextColor(R.id.textMinTemp, Color.parseColor(var.color_white));
            }

            curr_temp = parseInt(obj.getJSONObject(today_date).getString("temp"));
            // The degree sign is appended only on screens wider than 480 pixels.
            rv.setTextViewText(R.id.textTemp, String.valueOf(curr_temp+(screenWidth > 480 ? "°": "")));
            if (curr_temp > 20 && curr_temp < 41) {
                rv.setTextColor(R.id.textTemp, Color.parseColor(var.temp_color[curr_temp-21]));
            } else {
                rv.setTextColor(R.id.textTemp, Color.parseColor(var.color_white));
            }

            psi = parseInt(obj.getJSONObject(today_date).getString("psi1hr"));
            rv.setTextViewText(R.id.textPSI, String.valueOf(psi));
            // Each band of 50 PSI shares a colour: integer division of psi-1 by 50 maps 1 to 50 to
            // entry 0, 51 to 100 to entry 1 and 120 to entry 2.
            if (psi > 0) {
                rv.setTextColor(R.id.textPSI, Color.parseColor(var.psi_color[(psi-1)/50]));
            } else {
                rv.setTextColor(R.id.textPSI, Color.parseColor(var.color_white));
            }
            rv.setTextViewText(R.id.textPSITime, "@"+obj.getJSONObject(today_date).getString("psi1hr_dt"));

            // The icon is looked up by name among mipmap resources after stripping .png;
            // getIdentifier returns 0 when no resource has that name.
            rv.setImageViewResource(R.id.imageWeatherIcon, context.getResources().getIdentifier("@mipmap/" + obj.getJSONObject(today_date).getString("pic").replace(".png", ""), null, context.getPackageName()));
            // pod is read from the top level of the JSON, not from today's entry; a value of n
            // turns the fair icon into a moon.
            if (obj.getString("pod").equals("n") && obj.getJSONObject(today_date).getString("pic").equalsIgnoreCase("fair.png")) {
                rv.setImageViewResource(R.id.imageWeatherIcon, R.mipmap.moon);
            }

            uv = parseInt(obj.getJSONObject(today_date).getString("uv"));
            rv.setTextViewText(R.id.textUV, String.valueOf(uv));
            // UV 1 uses uv_color entry 0, UV 2 entry 1, and so on.
            if (uv > 0) {
                rv.setTextColor(R.id.textUV, Color.parseColor(var.uv_color[uv-1]));
            } else {
                rv.setTextColor(R.id.textUV, Color.parseColor(var.color_white));
            }

            int windspeed = parseInt(obj.getJSONObject(today_date).getString("windspeed"));
            rv.setTextViewText(R.id.textWind, String.valueOf(windspeed));
            if (windspeed > 0) {
                // Only even indices of wind_max_speed and wind_color are checked; the first
                // even-index limit above the speed picks the colour, and when no limit is above it
                // the text colour is left unset.
                for (int i=0; i < var.wind_max_speed.length; i += 2) {
                    if (windspeed < var.wind_max_speed[i]) {
                        rv.setTextColor(R.id.textWind, Color.parseColor(var.wind_color[i]));
                        break;
                    }
                }
            } else {
                rv.setTextViewText(R.id.textWind, "-");
                rv.setTextColor(R.id.textWind, Color.parseColor(var.color_white));
                rv.setImageViewResource(R.id.imageWind, R.mipmap.ic_adjust_white_48dp);
            }

            if (obj.getJSONObject(today_date).getString("winddirection").equals("Variable")) {
                rv.setImageViewResource(R.id.imageWind, R.mipmap.ic_open_with_white_48dp);
            } else {

                Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.wind_arrow);

                // The arrow is drawn rotated by wind_angle degrees about its centre onto a blank
                // bitmap of the same size, so corners that turn past the edges are cut off.
                Bitmap rotatedBitmap = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(rotatedBitmap);
                canvas.rotate(parseInt(obj.getJSONObject(today_date).getString("wind_angle")), icon.getWidth() / 2, icon.getHeight() / 2);

                canvas.drawBitmap(icon, 0, 0, null);

                rv.setImageViewBitmap(R.id.imageWind, rotatedBitmap);
            }

            // Click handlers are attached here, so both callers push views with working buttons.
            WeatherWidget.updateAppWidget(context, rv);

            return rv;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return rv;
    }

    /**
     * Returns 0 instead of throwing for null, empty or non-integer text such as 12.5.
     */
    public int parseInt(String text) {
        int num = 0;
        try {
            num = Integer.parseInt(text);
        } catch (NumberFormatException numberFormatException) { }
        return num;
    }

}
