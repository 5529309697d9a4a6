// Part of the host: the launcher's widgets. Robolectric's app-widget shadow ignores an update
// addressed to a provider (updateAppWidget(ComponentName, RemoteViews)), which the app's widget
// services send; a launcher applies it to every widget of that provider.
package start;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
