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
            // When the message has no notification part yet, one is built from msg.b if c_2.k
            // accepts it, so the branch below can read it.
            if (msg.j == null
                    && android.support.v4.media.c_2.k(msg.b)) {
                msg.j = new com.google.firebase.messaging.j_2(
                        new android.support.v4.media.c_2(msg.b));
            }
            if (msg.j != null) {
                String title = (String) msg.j.a;
                String body  = (String) msg.j.b;
                Map<String, String> data = msg.d();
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
            Map<String, String> data = msg.d();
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
        t.s_2 b = new t.s_2(c, PushNotifications.CHANNEL_ID);
        b.t_3.icon = AppResources.drawable.ic_bell;
        // A missing title falls back to the localized announcements name, and a missing body falls
        // back to the empty string.
        b.e = t.s_2.b(title != null ? title : I18n.t("إعلانات صحبتنا"));
        b.f = t.s_2.b(body != null ? body : "");
        b.c(16, true);
        b.g = pi;
        try {
            new t.G_2(c).a(req, b.a());
        } catch (SecurityException ignored) {}
    }
}
