/*
 * Keeps the PSI home-screen widget refreshed by starting and stopping the repeating alarm in
 * PSIWidgetService. onEnabled starts the alarm for the first widget added, and onDisabled cancels
 * it when the last widget is removed. onUpdate points each widget's button at HomeActivity and
 * restarts the alarm. onReceive restarts the alarm on package replacement, the custom data action
 * or a widget update, but only once a cached 3-hour PSI feed exists in MyDatabase.
 */
package com.norlabex.sgsweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Implementation of App Widget functionality.
 */
public class PSIAppWidgetProvider extends AppWidgetProvider {

    public static final String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";
    public static final String UPDATE_DATA = "action.appwidget.SEND_DATA";
    public static final String APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";


    @Override
    public void onReceive(final Context context, final Intent intent) {
        switch (intent.getAction()) {
            case PACKAGE_REPLACED:
            case UPDATE_DATA:
            case APPWIDGET_UPDATE: {
                final Variable variable = new Variable();
                final MyDatabase myDB = new MyDatabase(context);
                myDB.init_db();
                // The alarm is restarted here only when the cached PSI feed is non-empty. Without
                // a cache, the alarm is left as it was.
                String result = myDB.param.get(variable.param_3hr_psi);
                if (result != null && !result.isEmpty()) {
                    // Cancelling first and then setting again replaces any existing schedule with
                    // one whose first run is now.
                    PSIWidgetService.setServiceAlarm(context, false); // cancel
                    PSIWidgetService.setServiceAlarm(context, true);
                }

                break;
            }
        }
        // The base onReceive dispatches APPWIDGET_UPDATE to onUpdate, so that action restarts the
        // alarm both here and there.
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            // Create an Intent to launch HomeActivity
            Intent intent = new Intent(context, HomeActivity.class);
            // Request code 0 and an identical intent make every widget share one PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes it instead of creating a new one.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_psi);
            views.setOnClickPendingIntent(R.id.button, pendingIntent);


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Restarting after the loop also triggers an immediate refresh through the service.
        PSIWidgetService.setServiceAlarm(context, false); // cancel
        PSIWidgetService.setServiceAlarm(context, true);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        PSIWidgetService.setServiceAlarm(context, true);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        PSIWidgetService.setServiceAlarm(context, false);
    }
}
