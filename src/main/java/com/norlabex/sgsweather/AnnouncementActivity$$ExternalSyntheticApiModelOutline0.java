/*
 * Wraps the NotificationChannel constructor in a static helper taking id, name and importance; the
 * no-argument m does nothing.
 */
package com.norlabex.sgsweather;

import android.app.NotificationChannel;

public final class AnnouncementActivity$$ExternalSyntheticApiModelOutline0 {

    public static NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static void m() {
    }
}
