/*
 * Home-screen widget provider that wires the widget's buttons and starts WeatherIntentService to
 * fill in the weather. onUpdate attaches click handlers to a fresh layout for each widget and
 * queues the service, and the Refresh button's broadcast comes back through onReceive and queues
 * it again. On Android 12 and later each start also sets a 30-minute repeating alarm that sends
 * the same broadcast, which onDisabled cancels when the last widget is removed.
 */
package com.norlabex.sgsweather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

public class WeatherWidget extends AppWidgetProvider {

    public static final String ACTION_REFRESH = "ACTION_REFRESH";
    public static final String ACTION_OPEN_APP = "ACTION_OPEN_APP";
    public static final String ACTION_OPEN_CAMERA = "ACTION_OPEN_CAMERA";

    @Override
    public void onReceive(Context context, Intent intent) {

        switch (intent.getAction()) {
            case ACTION_OPEN_APP:
            case ACTION_OPEN_CAMERA:
                // The received intent already targets HomeActivity and carries its action and
                // extras, so it is started as it is.
                context.startActivity(intent);
                break;
            case ACTION_REFRESH:
                startService(context);
                break;
        }
        // The base class turns the standard widget broadcasts into calls such as onUpdate and
        // onDisabled; the custom actions reach it too and get no handling there.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        Log.d("WeatherWidget", "******** onUpdate "+appWidgetIds.length);

        for (int appWidgetId : appWidgetIds) {

            // A fresh layout carries only the click handlers until the service pushes the weather
            // views.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            updateAppWidget(context, view);

            appWidgetManager.updateAppWidget(appWidgetId, view);
        }

        startService(context);

    }

    private void startService(Context context) {
        Log.d("WeatherWidget", "startService");
        WeatherIntentService.enqueueWork(context, new Intent(context, WeatherIntentService.class));

        // On Android 12 and later, a repeating alarm also sends the refresh broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d("WeatherWidget", "startService ---- alarm manager");

            PendingIntent pendingIntent = refreshBroadcast(context);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            int refreshInterval = 30 * 60 * 1000; // 30 Minutes
            // AlarmManager replaces an alarm set with an equal PendingIntent, so repeated starts
            // move the next trigger to 30 minutes ahead instead of stacking alarms.
            am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+refreshInterval, refreshInterval, pendingIntent);
        }
    }

    /**
     * The refresh broadcast that the Refresh button and the repeating alarm send; the same one
     * each call, so the alarm can be cancelled.
     */
    private static PendingIntent refreshBroadcast(Context context) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, WeatherWidget.class).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Attaches click handlers to the given views: the full-widget area opens HomeActivity, Refresh
     * sends the refresh broadcast, and the camera button opens HomeActivity with the upload-photo
     * extra.
     */
    static void updateAppWidget(Context context, RemoteViews rv) {


        Log.d("WeatherWidget", "****???????????????? updateAppWidget");

        Intent intent = new Intent(context, HomeActivity.class);
        intent.setAction(ACTION_OPEN_APP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        rv.setOnClickPendingIntent(R.id.btnFull, pendingIntent);

        rv.setOnClickPendingIntent(R.id.refreshBtn, refreshBroadcast(context));

        Intent cameraIntent = new Intent(context, HomeActivity.class);
        cameraIntent.setAction(ACTION_OPEN_CAMERA);

        Variable var = new Variable();
        cameraIntent.putExtra(var.param_action, var.value_upload_photo);
        // Both activity PendingIntents use request code 0 but differ in action, so the system
        // keeps them as two separate intents.
        PendingIntent pendingIntentCamera = PendingIntent.getActivity(context, 0, cameraIntent, PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.cameraBtn, pendingIntentCamera);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("WeatherWidget", "???????????????? onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("WeatherWidget", "???????????????? onDisabled");
        // The last widget is gone, so the refresh alarm set in startService stops.
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(refreshBroadcast(context));
        super.onDisabled(context);
    }
}
