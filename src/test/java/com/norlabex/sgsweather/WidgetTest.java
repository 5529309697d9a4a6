/*
 * Tests the two home-screen widgets against the served sample feed. The PSI widget is driven by
 * its scheduled alarm: the test takes the alarm's intent and runs PSIWidgetService on it directly.
 * The weather widget is driven by calling WeatherIntentService's work method the way the job
 * scheduler would. The feed helper, a dead port or a broken link changes what the server gives,
 * and each test then reads the texts, colours and click intents of the widget views.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTest {
    static final String RSS = "www.haze.gov.sg/data/rss/nea_psi_3hr.xml";

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Runs what the alarm starts, as the system does when it goes off. */
    private void fire(PendingIntent operation) {
        // Runs the service's handler on the calling thread with the alarm's saved intent, so the
        // widget has been updated when this returns.
        Intent intent = shadowOf(operation).getSavedIntent();
        PSIWidgetService service = Robolectric.buildIntentService(PSIWidgetService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private PendingIntent psiAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Peeking leaves the alarm scheduled, so one test can fire the same alarm several times.
        return alarms.peekNextScheduledAlarm().operation;
    }

    /** The text that a view of the widget shows now. */
    private String shown(int widget, int view) {
        return ((TextView) widgets().getViewFor(widget).findViewById(view)).getText().toString();
    }

    /** Marks the stored weather as fetched in another hour, so that the service fetches it anew. */
    private void storedCopyOutOfDate() {
        MyDatabase db = MyDatabase.getInstance(app);
        // Putting "x" in front of the stored psi1hr_dt value makes it differ from the time the
        // service expects, so the next run downloads again instead of reusing the copy.
        db.update_param("weather_json", db.param.get("weather_json").replace("\"psi1hr_dt\": \"", "\"psi1hr_dt\": \"x"));
    }

    private static int color(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void psiWidgetShowsTheFeedAndOpensTheApp() throws Exception {
        int id = widgets().createWidget(PSIAppWidgetProvider.class, R.layout.widget_psi);
        fire(psiAlarm());
        View widget = widgets().getViewFor(id);
        assertEquals("PSI:45", ((TextView) widget.findViewById(R.id.psi)).getText().toString());
        assertEquals(" (Good)", ((TextView) widget.findViewById(R.id.status)).getText().toString());
        // The hour comes padded to two characters and followed by AM or PM, for example "@ 9AM" or
        // "@11PM".
        assertTrue(((TextView) widget.findViewById(R.id.date)).getText().toString().matches("@[ 1][0-9][AP]M"));
        assertEquals(Color.parseColor("#99FF33"), color(widget, R.id.psi));

        widget.findViewById(R.id.button).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void psiStatusWordPicksColourAndFailedDownloadKeepsTheStoredFeed() throws Exception {
        // Each feed call copies the original sample feed again, so each replace starts from
        // "PSI:45 (Good)" and not from the previous edit.
        feed(RSS, s -> s.replace("PSI:45 (Good)", "PSI:160 (Unhealthy)"));
        int id = widgets().createWidget(PSIAppWidgetProvider.class, R.layout.widget_psi);
        fire(psiAlarm());
        assertEquals(Color.parseColor("#FFFF33"), color(widgets().getViewFor(id), R.id.psi));
        feed(RSS, s -> s.replace("PSI:45 (Good)", "PSI:220 (Very unhealthy)"));
        fire(psiAlarm());
        assertEquals("Very unhealthy is not taken for Unhealthy", Color.parseColor("#FF9933"), color(widgets().getViewFor(id), R.id.psi));

        // The download now fails, and the widget must keep the 220 reading from the run before.
        serverDown();
        fire(psiAlarm());
        assertEquals("PSI:220", shown(id, R.id.psi));

        feed(RSS, s -> s.replace("PSI:45 (Good)", "PSI:90"));
        fire(psiAlarm());
        assertEquals("a reading without a label is shown whole", "PSI:90", shown(id, R.id.psi));
    }

    /** Runs the weather widget's queued work, as the job scheduler does. */
    private void runWeatherService() throws Exception {
        WeatherIntentService service = Robolectric.buildService(WeatherIntentService.class).create().get();
        // Calls onHandleWork directly, skipping the queue that enqueueing work would use.
        service.onHandleWork(new Intent(app, WeatherIntentService.class));
    }

    @Test
    public void weatherWidgetShowsTodayAndItsButtonsWork() throws Exception {
        int id = widgets().createWidget(WeatherWidget.class, R.layout.weather_widget);
        runWeatherService();
        View widget = widgets().getViewFor(id);
        waitFor(() -> !shown(id, R.id.textTemp).equals("-"));
        // The view is fetched again after the wait, so the checks read the widget as it was last
        // updated.
        widget = widgets().getViewFor(id);
        // The expected values come from the stored weather_json entry for today's date, as
        // Norlabex.getDate(0) formats it.
        org.json.JSONObject today = new org.json.JSONObject(MyDatabase.getInstance(app).param.get("weather_json")).getJSONObject(new Norlabex(app).getDate(0));
        assertEquals(today.getString("max_temp"), ((TextView) widget.findViewById(R.id.textMaxTemp)).getText().toString());
        assertEquals(today.getString("psi1hr"), ((TextView) widget.findViewById(R.id.textPSI)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.progressBar).getVisibility());

        widget.findViewById(R.id.btnFull).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        widget.findViewById(R.id.cameraBtn).performClick();
        Intent camera = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), camera.getComponent().getClassName());
        // The camera button also opens the home screen, but it carries param_action so that home
        // can start the photo upload.
        assertEquals("value_upload_photo", camera.getStringExtra("param_action"));

        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Clearing jobs first makes the one pending job afterwards the job that the refresh tap
        // queued.
        jobs.cancelAll();
        widget.findViewById(R.id.refreshBtn).performClick();
        settle(100);
        assertEquals(1002, jobs.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void weatherWidgetAlarmRefreshesFromTheServer() throws Exception {
        int id = widgets().createWidget(WeatherWidget.class, R.layout.weather_widget);
        runWeatherService();
        waitFor(() -> shown(id, R.id.textPSI).equals("42"));
        storedCopyOutOfDate();
        // The stored copy is now stale and the feed now serves 77 instead of 42, so a widget
        // showing 77 proves a fresh download took place.
        feed(DATA, s -> s.replace("\"psi1hr\": \"42\"", "\"psi1hr\": \"77\""));

        android.app.job.JobScheduler jobs = (android.app.job.JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobs.cancelAll();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the alarm only queues work; the widget changes once runWeatherService does that
        // work.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        settle(100);
        assertEquals("the alarm queues the widget's work", 1002, jobs.getAllPendingJobs().get(0).getId());
        runWeatherService();
        assertEquals("the work is done when the job ends", "77", shown(id, R.id.textPSI));
    }

    @Test
    public void weatherWidgetFallsBackToTheStoredCopy() throws Exception {
        int id = widgets().createWidget(WeatherWidget.class, R.layout.weather_widget);
        runWeatherService();
        waitFor(() -> !shown(id, R.id.textTemp).equals("-"));
        String stored = shown(id, R.id.textMaxTemp);
        // This second widget is created only after the stored copy went stale and the server went
        // down. It must still show the stored maximum temperature.
        int other = widgets().createWidget(WeatherWidget.class, R.layout.weather_widget);
        storedCopyOutOfDate();
        serverDown();
        runWeatherService();
        waitFor(() -> !shown(other, R.id.textTemp).equals("-"));
        assertEquals(stored, shown(other, R.id.textMaxTemp));

        // With no hold, the link answers data.json requests with a chunked reply that holds only
        // the json's first line and then closes, so the download breaks off mid-body.
        link("data.json", null);
        runWeatherService();
        assertEquals("an answer that breaks off leaves the stored copy", stored, shown(other, R.id.textMaxTemp));
    }
}
