/*
 * Drives the settings screen the way a user does, opening it through the home screen's settings
 * button rather than building it directly. Each test then taps, flips or drags a preference
 * through the same listeners the preference list would call. Afterwards it checks where the effect
 * landed: the database params and info row, the server's recorded settings and push queue,
 * Firebase topics, started intents and shown dialogs. The helpers here share the work of finding a
 * slider's SeekBar, reading a stored param and scanning every shown dialog's message. The last
 * test feeds a push straight into the messaging service, with no screen open.
 */
package com.norlabex.sgsweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class SettingsPushTest extends AppTest {
    /**
     * Key under which the server's devices and settings maps hold this install's records; the
     * membership and alert-switch tests look them up with it.
     */
    static final String DEVICE = "a1b2c3d4e5f60718";

    /** Settings as the home screen's settings button opens them, for a registered device. */
    private SettingActivity openSettings() throws Exception {
        SettingActivity settings = fromHome(R.id.settingBtn);
        // Gives work that the settings screen posts while opening 300 ms to run before a test
        // reads its preferences.
        settle(300);
        return settings;
    }

    /**
     * Flips a switch by its own click, as a tap does. The listener is held until the thread it
     * starts has read the switches, as on a busy phone, so a thread that reads the switch before
     * the tap sets it sends the old state.
     */
    private static void toggle(SwitchPreference p) {
        Preference.OnPreferenceChangeListener listener = p.getOnPreferenceChangeListener();
        // Wraps the existing listener instead of replacing it, so the app's own handling still
        // runs. The park comes after that handling, and a two-state preference stores its new
        // checked value only once the listener has returned true.
        p.setOnPreferenceChangeListener((pref, value) -> {
            boolean result = listener.onPreferenceChange(pref, value);
            java.util.concurrent.locks.LockSupport.parkNanos(500_000_000L);
            return result;
        });
        // Going through performClick keeps the real order, in which the change listener runs first
        // and the switch is set afterwards.
        p.performClick(null);
    }

    /** The slider of a slider preference, as the settings list shows it. */
    private SeekBar seekBar(SeekBarPreference p) {
        // Builds the row with a throwaway parent, as the list would. The slider is taken to be the
        // row's last child, so this breaks if the row layout puts anything after the SeekBar.
        android.view.ViewGroup row = (android.view.ViewGroup) p.getView(null, new LinearLayout(app));
        return (SeekBar) row.getChildAt(row.getChildCount() - 1);
    }

    /** A param as the database holds it now. */
    private String stored(String key) {
        return new MyDatabase(app).param.get(key);
    }

    private static List<Dialog> dialogs() {
        // Returns every dialog shown in this test, not just the latest, so a message stays
        // findable after another dialog opens over it.
        return ShadowDialog.getShownDialogs();
    }

    private static boolean shown(String text) {
        for (Dialog d : dialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            // Compares the whole message text, so a message that only begins with the expected
            // words does not count.
            if (m != null && m.getText().toString().equals(text)) return true;
        }
        return false;
    }

    @Test
    public void offlineMapSwitchAndSlidersStoreParams() throws Exception {
        SettingActivity settings = openSettings();
        toggle(pref(settings, "offline_map"));
        assertEquals("1", stored("offline_map"));

        SeekBarPreference radar = pref(settings, "radar_image_transparency");
        SeekBar bar = seekBar(radar);
        // Starting a touch and then reporting progress 60 with fromUser true is a drag still in
        // progress, so the stored value must stay at its earlier 0.5.
        radar.onStartTrackingTouch(bar);
        radar.onProgressChanged(bar, 60, true);
        assertEquals("a slider's value is stored only when the drag ends", "0.5", stored("param_radar_transparency"));
        // Progress 75 is stored as "0.75", so the stored value is the progress divided by 100.
        bar.setProgress(75);
        radar.onStopTrackingTouch(bar);
        assertEquals("0.75", stored("param_radar_transparency"));

        SeekBarPreference speed = pref(settings, "animation_speed");
        SeekBar speedBar = seekBar(speed);
        // Position 0 stores "300" rather than "0", so the lowest speed position still maps to a
        // positive value.
        speedBar.setProgress(0);
        speed.onStopTrackingTouch(speedBar);
        assertEquals("the slowest position is one step", "300", stored("radar_speed"));
    }

    @Test
    public void membershipRowsMarkAnExpiredService() throws Exception {
        SettingActivity settings = openSettings();
        // The expiry date is read from the server's record for this device, so the summary check
        // does not depend on the day the test runs.
        String yesterday = (String) server.devices.get(DEVICE).get("alert_exp");
        assertEquals(yesterday + " (Expired)", pref(settings, "notification_service").getSummary().toString());
        assertNotNull(pref(settings, "notification_service").getIcon());
        assertEquals("3", pref(settings, "alert_location").getSummary().toString());

        // Moves ads_exp in the stored info json to a far-future date. A settings screen opened
        // directly afterwards must then show that date with no Expired suffix and no icon.
        ContentValues info = MyDatabase.getInstance(settings).get_info();
        info.put("json", info.getAsString("json").replace("\"ads_exp\":\"" + yesterday + "\"", "\"ads_exp\":\"2099-01-01\""));
        MyDatabase.getInstance(settings).update_info(info);
        SettingActivity again = open(SettingActivity.class, null);
        assertEquals("2099-01-01", pref(again, "remove_banner").getSummary().toString());
        assertNull(pref(again, "remove_banner").getIcon());
    }

    @Test
    public void alertSwitchesGoToTheServerAndTopicsFollow() throws Exception {
        SettingActivity settings = openSettings();
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        assertTrue(fcm.getTopics().contains("sgwwarningalert"));
        assertTrue(fcm.getTopics().contains("sgweveryday"));
        toggle(pref(settings, "weekday"));
        // The switch's change is sent from a thread, so the test waits for the stored setting json
        // before reading the server's record.
        waitFor(() -> MyDatabase.getInstance(settings).get_info().getAsString("setting").contains("\"weekday\":1"));
        assertEquals(1, server.settings.get(DEVICE).get("weekday"));
        assertFalse("weekdays only leaves the every-day topic", fcm.getTopics().contains("sgweveryday"));
        toggle(pref(settings, "warning_alert"));
        waitFor(() -> !fcm.getTopics().contains("sgwwarningalert"));
        assertEquals(0, server.settings.get(DEVICE).get("warning_alert"));
    }

    @Test
    public void unpaidPurchaseAndRefusedReceiptChangeNothing() throws Exception {
        SettingActivity settings = openSettings();
        String before = MyDatabase.getInstance(settings).get_info().getAsString("json");
        tapPref(settings, "notification_service");
        ListPreference menu = pref(settings, "inappbilling");
        // The list's listener returns false for choice "2", so the list keeps its value. The
        // stored info json must still be unchanged half a second later.
        assertFalse(menu.getOnPreferenceChangeListener().onPreferenceChange(menu, "2"));
        settle(500);
        assertEquals(before, MyDatabase.getInstance(settings).get_info().getAsString("json"));

        // a store purchase, which the stand-in never makes, reaches the app
        BillingClient client = (BillingClient) field(settings, "billingClient");
        // Reaches BillingClient's private listener by reflection and hands it a purchase in
        // purchased state, with a token and signature. Afterwards the stored json must be
        // unchanged, with no success message and no dialog at all.
        java.lang.reflect.Field l = BillingClient.class.getDeclaredField("listener");
        l.setAccessible(true);
        Purchase paid = new Purchase("{\"productId\":\"com.norlabex.sgsweather.adsv2\",\"purchaseToken\":\"tok1\",\"purchaseState\":0}", "sig");
        ((PurchasesUpdatedListener) l.get(client)).onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(paid));
        settle(1000);
        assertEquals(before, MyDatabase.getInstance(settings).get_info().getAsString("json"));
        assertFalse(shown("Purchase successfully."));
        assertTrue("the store answered", dialogs().isEmpty());
    }

    @Test
    public void testNotificationIsQueuedForThisDevice() throws Exception {
        SettingActivity settings = openSettings();
        tapPref(settings, "test_notification");
        // Waits for the confirmation dialog, then takes the pushes queued for the token held in
        // the stored info; the first must carry the "alert" sound.
        waitFor(() -> shown("Test Notification sent. You will receive a test notification shortly."));
        String token = MyDatabase.getInstance(settings).get_info().getAsString("token");
        assertEquals("alert", server.takePushes(token).get(0).get("sound"));
    }

    @Test
    public void testNotificationWithoutPushTokenWarns() throws Exception {
        SettingActivity settings = openSettings();
        ContentValues info = MyDatabase.getInstance(settings).get_info();
        // With an empty token, two messages are expected. The test waits for the first, then finds
        // the second among all shown dialogs through shown().
        info.put("token", "");
        MyDatabase.getInstance(settings).update_info(info);
        tapPref(settings, "test_notification");
        waitFor(() -> shown("Failed to request a test notification. Please try again."));
        assertTrue(shown("Failed to request a test notification. Please enable notification service for SG Weather in Device Setting."));
    }

    @Test
    public void contactRateMoreAppsAndPrivacyLinks() throws Exception {
        SettingActivity settings = openSettings();
        tapPref(settings, "contact_us");
        // The contact tap starts an intent that wraps the mail intent in EXTRA_INTENT. Each
        // getNextStartedActivity call takes one started intent, so every following check reads the
        // next tap's intent.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@weatherapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapPref(settings, "app_reviews");
        assertEquals("market://details?id=com.norlabex.sgsweather", shadowOf(settings).getNextStartedActivity().getDataString());
        tapPref(settings, "more_app");
        assertEquals("market://search?q=pub:Example+Developer", shadowOf(settings).getNextStartedActivity().getDataString());
        tapPref(settings, "privacy");
        assertEquals("http://weatherapp.example/privacy_policy.html", shadowOf(settings).getNextStartedActivity().getDataString());
    }

    @Test
    public void disclaimerAndHelpScreens() throws Exception {
        SettingActivity settings = openSettings();
        tapPref(settings, "disclaimer");
        // follow builds the activity that the tap started. Both screens put their text in
        // R.id.textView, and HelpActivity differs only in the string resource it returns.
        DisclaimerActivity disclaimer = follow(settings);
        assertEquals(settings.getString(R.string.disclaimer_text), text(disclaimer, R.id.textView));
        tapPref(settings, "help");
        HelpActivity help = follow(settings);
        assertEquals(settings.getString(R.string.help_text), text(help, R.id.textView));
    }

    @Test
    public void notificationPermissionIsAsked() throws Exception {
        SettingActivity settings = openSettings();
        // Opening settings asks for POST_NOTIFICATIONS. Once the permission is granted, a screen
        // opened afterwards must make no request at all.
        assertTrue(java.util.Arrays.asList(shadowOf(settings).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.POST_NOTIFICATIONS));
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        BookmarkActivity bookmarks = open(BookmarkActivity.class, null);
        assertNull(shadowOf(bookmarks).getLastRequestedPermission());
    }

    @Test
    public void pushBecomesANotificationThatOpensHome() throws Exception {
        // Builds an intent with the messaging event action and the msg and sound extras, then
        // starts the service with it, as a push delivery would.
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("msg", "Heavy rain near Home").putExtra("sound", "alert");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The channel id ends with the sound name, and that channel's sound is the raw resource of
        // the same name.
        assertEquals("SGWeatherChannelIDalert", n.getChannelId());
        assertEquals("android.resource://com.norlabex.sgsweather/" + R.raw.alert, nm.getNotificationChannel("SGWeatherChannelIDalert").getSound().toString());
        assertEquals("Heavy rain near Home", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(HomeActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
