/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification built from its
 * data payload. The "msg" entry supplies the notification text, and the "sound" entry picks one of
 * two bundled raw sounds or the system default. On Android 8.0 and later, a channel whose id
 * includes the sound value is created and attached, because a channel's sound cannot change after
 * it is first created. Tapping the notification opens HomeActivity, and a random id spreads
 * notifications over ids 20 to 120 so that earlier ones usually stay visible.
 */
package com.norlabex.sgsweather;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // nextInt(101) returns 0 to 100, so the id passed to notify is between 20 and 120. If a
        // new notification draws the same id as one still shown, it replaces that one.
        int idOffset = new Random().nextInt(101);
        Map<String, String> dict = remoteMessage.getData();
        // On Android 8.0 and later, the "adr" channel id given here is replaced by setChannelId
        // further down.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), "adr");
        Intent notificationIntent = new Intent(getApplicationContext(), HomeActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. Tapping the
        // notification opens HomeActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(this.getResources().getString(R.string.app_name));
        // The summary, expanded text and collapsed text all come from the "msg" data key. If that
        // key is absent, they are null.
        bigTextStyle.setSummaryText(dict.get("msg"));
        bigTextStyle.bigText(dict.get("msg"));

        mBuilder.setContentIntent(contentIntent);
        mBuilder.setSmallIcon(R.drawable.icon_text2);
        mBuilder.setContentText(dict.get("msg"));
        mBuilder.setStyle(bigTextStyle);
        Log.d("dict", dict.toString());

        // android.resource URIs address a raw resource by package and numeric resource id, which
        // is the form setSound accepts for bundled audio.
        Uri soundUriAlert = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.alert);
        // Every message must carry a "sound" data key. When it is absent, requireNonNull below
        // throws NullPointerException and no notification is posted.
        Uri soundUriSound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getApplicationContext().getPackageName() + "/" + R.raw.sound);
        // An empty "sound" selects R.raw.sound, "alert" or "alert.caf" selects R.raw.alert, and
        // anything else uses the system notification sound.
        if (Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("")) {
            mBuilder.setSound(soundUriSound);
        } else if (Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("alert") || Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("alert.caf")) {
            mBuilder.setSound(soundUriAlert);
        } else {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Each sound value gets its own channel. For example, "alert" gives
            // "SGWeatherChannelIDalert" and an empty value gives "SGWeatherChannelID". Different
            // letter cases, such as "Alert" and "alert", give separate channels with the same
            // sound.
            String SGONEWEATHER_CHANNEL_ID = "SGWeatherChannelID"+dict.get("sound");
            NotificationChannel notificationChannel = new NotificationChannel(SGONEWEATHER_CHANNEL_ID, this.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            // A channel sound needs AudioAttributes, and these mark it as a notification
            // sonification.
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

            if (Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("")) {
                // default
                notificationChannel.setSound(soundUriSound, audioAttributes);
            } else if (Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("alert")) {
                notificationChannel.setSound(soundUriAlert, audioAttributes);
            } else if (Objects.requireNonNull(dict.get("sound")).equalsIgnoreCase("alert.caf")) {
                notificationChannel.setSound(soundUriAlert, audioAttributes);
            } else {
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes);
            }
            // Creating a channel whose id already exists keeps its original sound and importance,
            // so only the first message for each sound value decides them.
            mNotifyMgr.createNotificationChannel(notificationChannel);
            mBuilder.setChannelId(SGONEWEATHER_CHANNEL_ID);
        }
        mNotifyMgr.notify(20 + idOffset, mBuilder.build());
    }

    @Override
    public void onNewToken( String token) {
        super.onNewToken(token);
        Log.d("new token", token);
    }

}
