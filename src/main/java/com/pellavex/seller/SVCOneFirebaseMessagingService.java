/*
 * Turns each incoming push message into a high-priority notification that opens MainActivity and
 * passes along the message's "actionPath" data value. Every message first goes through
 * ensureNotificationChannel, because on Android O and later the notification is posted to that
 * channel. A new registration token is stored in private shared preferences, where other code can
 * read it.
 */
package com.pellavex.seller;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class SVCOneFirebaseMessagingService extends FirebaseMessagingService {
    public static final String ACCESS_CHANNEL_ID = "svc_one_access";

    private static final String FCM_TOKEN_KEY = "fcm_token";
    private static final String PUSH_PREFERENCES = "svc_one_push";

    /**
     * Runs only on API 26 and later, and creates the channel only when it does not exist yet, so
     * calling it for every message is cheap and leaves an existing channel's settings untouched.
     */
    public static void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(ACCESS_CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                ACCESS_CHANNEL_ID,
                "SVC ONE 출입 알림",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("방문 승인 요청과 출입 관리 알림을 알려드립니다.");
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onNewToken(String token) {
        // Each new token overwrites the stored one, so only the latest token is kept.
        SharedPreferences preferences = getSharedPreferences(PUSH_PREFERENCES, MODE_PRIVATE);
        preferences.edit().putString(FCM_TOKEN_KEY, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ensureNotificationChannel(this);
        // This is null when the data payload lacks the key; a null path is passed into the extra
        // and turns into 0 for the request code and notification id below.
        String path = message.getData().get("actionPath");
        RemoteMessage.Notification notification = message.getNotification();

        // Data-only messages, or messages whose notification has no title or body, get fixed
        // fallback text.
        String title = notification != null && notification.getTitle() != null
                ? notification.getTitle()
                : "SVC ONE 방문 요청";
        String body = notification != null && notification.getBody() != null
                ? notification.getBody()
                : "새 방문 승인 요청이 있습니다.";

        Intent intent = new Intent(this, MainActivity.class)
                .setAction(BuildConfig.APPLICATION_ID + ".OPEN_NOTIFICATION")
                .putExtra(MainActivity.PUSH_ACTION_PATH_EXTRA, path)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The request code comes from the path, so different paths get separate PendingIntents;
        // with FLAG_UPDATE_CURRENT, a repeat of the same path replaces the extras of the earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                path == null ? 0 : path.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ACCESS_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            // The id also comes from the path, so a second message with the same path replaces the
            // shown notification instead of adding another; all messages without a path share id
            // 0.
            manager.notify(path == null ? 0 : path.hashCode(), builder.build());
        }
    }
}
