/*
 * Static overloads named m forward single calls to Android platform or library objects that the
 * caller passes in, returning whatever that call returns, so calling code can reach these APIs
 * through one static entry point.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.foreground.SystemForegroundService;

import java.util.Map;

// Out-of-line wrappers for platform APIs that exist only on newer API levels.
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static JobInfo.TriggerContentUri m(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static WindowInsets m(DrawerLayout drawerLayout) {
        return drawerLayout.getRootWindowInsets();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m() {
    }

    /**
     * Stores the caller's array reference itself rather than a copy, so later edits to that array
     * show through info.contentMimeTypes.
     */
    public static void m(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }

    public static void m(ViewPager2 view, Context context, int[] styleable, AttributeSet attributeSet, TypedArray ta, int defStyleAttr, int defStyleRes) {
        view.saveAttributeDataForStyleable(context, styleable, attributeSet, ta, defStyleAttr, defStyleRes);
    }

    /**
     * Uses the three-argument form of startForeground, passing the foreground service type along
     * with the notification id and notification.
     */
    public static void m(SystemForegroundService service, int notificationId, Notification notification, int foregroundServiceType) {
        service.startForeground(notificationId, notification, foregroundServiceType);
    }
}
