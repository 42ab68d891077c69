/*
 * Receives Firebase messages: new tokens are forwarded for registration, and every incoming
 * message becomes a local notification whose tap opens HomeActivity. Title and body come from the
 * notification part when one exists, and otherwise, or for missing fields, from the data map. A
 * url is attached only if it passes the allow-list check.
 */
package com.personal.iptv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        PushNotifications.registerToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        try {
            // getNotification builds the notification part from the message's bundle when the
            // bundle carries one, so the branch below can read it.
            RemoteMessage.Notification n = msg.getNotification();
            if (n != null) {
                String title = n.getTitle();
                String body  = n.getBody();
                Map<String, String> data = msg.getData();
                // Missing title or body falls back to the data map's "title" and "body" entries.
                if (title == null) title = data.get("title");
                if (body  == null) body  = data.get("body");
                String url = data.get("url");
                // A url outside the allow-list is dropped, and the notification then opens the
                // home screen with no "push_url" extra.
                String safeUrl = PushNotifications.isAllowedUrl(url) ? url : null;
                show(this, title, body, safeUrl);
                return;
            }
            Map<String, String> data = msg.getData();
            String title = data.get("title");
            String body  = data.get("body");
            String url   = data.get("url");
            String safeUrl = PushNotifications.isAllowedUrl(url) ? url : null;
            show(this, title, body, safeUrl);
        } catch (Throwable ignored) {}
    }

    private static void show(Context c, String title, String body, String url) {
        // Creates the channel on every show; recreating an existing channel is allowed, and the
        // channel must exist before posting on API 26+.
        PushNotifications.createChannel(c);
        Intent it = new Intent(c, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (url != null) it.putExtra("push_url", url);
        // The time truncated to int serves as both request code and notification id, so separate
        // messages get separate PendingIntents and do not replace each other.
        int req = (int) System.currentTimeMillis();
        PendingIntent pi = PendingIntent.getActivity(c, req, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A missing title falls back to the localized announcements name, and a missing body falls
        // back to the empty string.
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, PushNotifications.CHANNEL_ID)
                .setSmallIcon(AppResources.drawable.ic_bell)
                .setContentTitle(title != null ? title : I18n.t("إعلانات صحبتنا"))
                .setContentText(body != null ? body : "")
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            NotificationManagerCompat.from(c).notify(req, b.build());
        } catch (SecurityException ignored) {}
    }
}
