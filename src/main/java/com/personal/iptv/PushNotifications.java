/*
 * Handles push setup: it checks that Play services and a Firebase app are
 * present, fetches the messaging token and posts it to the server together with the device id and
 * language, creates the announcements channel, and asks once for the notification permission on
 * Android 13 and later. Opens are counted in the "push_notifications" preferences, and the prompt
 * appears only on the third open. Any failure is swallowed, so a missing service just means no
 * push.
 */
package com.personal.iptv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class PushNotifications {

    static final String CHANNEL_ID = "push_announcements";

    private static final int ASK_AFTER_OPENS = 3;
    private static final String PREFS = "push_notifications";
    /**
     * Accepts only https, exactly this host, and an optional path starting with "/"; case is
     * ignored, so other schemes, ports or subdomains are rejected.
     */
    private static final Pattern ALLOWED_URL =
            Pattern.compile("^https://service\\.example(/.*)?$", Pattern.CASE_INSENSITIVE);

    private PushNotifications() {}

    // Any failure of Play services or Firebase counts as "not available".
    static boolean playServicesAvailable(Context c) {
        try {
            // Success only when the returned code is ConnectionResult.SUCCESS; any other code or
            // any thrown error gives false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(c) == ConnectionResult.SUCCESS;
        } catch (Throwable t) { return false; }
    }

    static boolean firebaseReady(Context c) {
        try {
            List<?> apps = FirebaseApp.getApps(c);
            // Ready only when at least one Firebase app is initialised; null or an empty list
            // counts as not ready.
            return apps != null && !apps.isEmpty();
        } catch (Throwable t) { return false; }
    }

    private static boolean hasPostNotificationsPermission(Context c) {
        // Below API 33 the permission does not exist, so it is treated as granted.
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isAllowedUrl(String u) {
        // Surrounding whitespace is trimmed before matching; null is rejected.
        return u != null && ALLOWED_URL.matcher(u.trim()).matches();
    }

    static void createChannel(Context c) {
        // Channels only exist from API 26; on older versions the CHANNEL_ID is not needed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) return;
        try {
            NotificationManager m = c.getSystemService(NotificationManager.class);
            if (m != null) {
                m.createNotificationChannel(new android.app.NotificationChannel(CHANNEL_ID,
                        I18n.t("إعلانات صحبتنا"), NotificationManager.IMPORTANCE_DEFAULT));
            }
        } catch (Throwable ignored) {}
    }

    static void registerIfReady(Context c) {
        Context app = c.getApplicationContext();
        // Both checks run first, so the calls below only happen on devices where the
        // classes can be used.
        if (!playServicesAvailable(app)) return;
        if (!firebaseReady(app)) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> registerToken(app, token));
        } catch (Throwable ignored) {}
    }

    static void registerToken(Context c, String token) {
        // Null or empty tokens are dropped without a request.
        if (token == null || token.isEmpty()) return;
        Context app = c.getApplicationContext();
        try {
            JSONObject o = new JSONObject()
                    .put("dev", Licence.dev(app))
                    .put("token", token)
                    .put("lang", I18n.en() ? "en" : "ar");
            Net.async("https://service.example/api/v1/push/register", o.toString(), (r, e) -> { });
        } catch (Exception ignored) {}
    }

    static void onTokenRegistered(String dev, String token) { }

    static void onAppOpened(Activity a) {
        try {
            SharedPreferences p = prefs(a);
            // For example, opens 1 and 2 do nothing, open 3 may prompt, and from open 4 on the
            // count never equals 3 again.
            int n = p.getInt("opens", 0) + 1;
            p.edit().putInt("opens", n).apply();
            if (n == ASK_AFTER_OPENS && !p.getBoolean("asked", false)) {
                maybeRequestPermission(a);
            }
        } catch (Throwable ignored) {}
    }

    static void maybeRequestPermission(Activity a) {
        if (a.isFinishing()) return;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
        if (hasPostNotificationsPermission(a)) return;
        // Marked as asked before the dialog is shown, so it is offered at most once even if
        // dismissed with "later".
        prefs(a).edit().putBoolean("asked", true).apply();
        try {
            new AlertDialog.Builder(a, AppResources.style.FilterDialog)
                    .setTitle(I18n.t("إعلانات صحبتنا"))
                    .setMessage(I18n.t("فعّل الإشعارات لمعرفة آخر الأخبار والعروض من صحبتنا."))
                    .setPositiveButton(I18n.t("تفعيل"), new DialogClickRouter(a, 2))
                    .setNegativeButton(I18n.t("لاحقاً"), null)
                    .show();
        } catch (Throwable ignored) {}
    }

    static void onPermissionDialogConfirmed(Activity a, DialogInterface d, int w) {
        // Uses request code 61 for the POST_NOTIFICATIONS request.
        ActivityCompat.requestPermissions(a, new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 61);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
