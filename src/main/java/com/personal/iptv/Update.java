/*
 * App updates from the maker's update server (under Net.FEED). check runs quietly on Home and
 * checkNow from Settings; the reply names the newest version, its APK URL and whether it is
 * forced. A newer version opens the update dialog, and a forced one sets locked, which keeps the
 * Player and Multi-screen closed until the update is installed. The download and install are
 * UpdateInstaller's.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

final class Update {
    /** True while a forced update is pending. */
    static volatile boolean locked;

    // The newest version already offered quietly; a quiet check does not offer it again.
    private static int offered;
    private static AlertDialog showing;

    private Update() {}

    private static String url() {
        return Net.FEED + "update?code=" + BuildConfig.VERSION_CODE;
    }

    static void check(Activity a) {
        Net.async(url(), null, new UpdateResultCallback(a, 0));
    }

    static void checkNow(Activity a) {
        Toast.makeText(a, I18n.en() ? "Checking for updates…" : "جارٍ البحث عن تحديث…", Toast.LENGTH_SHORT).show();
        Net.async(url(), null, new UpdateResultCallback(a, 1));
    }

    static void onCheckResponse(Activity a, String body, String err) {
        if (err != null || a.isFinishing()) return;
        JSONObject r = parse(body);
        if (r == null || r.optInt("versionCode") <= BuildConfig.VERSION_CODE) return;
        if (!r.optBoolean("force") && r.optInt("versionCode") == offered) return;
        showDialog(a, r);
    }

    static void onCheckNowResponse(Activity a, String body, String err) {
        if (a.isFinishing()) return;
        JSONObject r = err == null ? parse(body) : null;
        if (r == null) {
            Toast.makeText(a, (I18n.en() ? "Could not check for updates: " : "تعذر التحقق من التحديث: ")
                    + (err == null ? "bad reply" : err), Toast.LENGTH_LONG).show();
        } else if (r.optInt("versionCode") <= BuildConfig.VERSION_CODE) {
            Toast.makeText(a, (I18n.en() ? "You have the latest version " : "لديك آخر إصدار ")
                    + BuildConfig.VERSION_NAME, Toast.LENGTH_LONG).show();
        } else {
            showDialog(a, r);
        }
    }

    private static JSONObject parse(String body) {
        try { return new JSONObject(body); } catch (Exception e) { return null; }
    }

    private static void showDialog(Activity a, JSONObject r) {
        boolean force = r.optBoolean("force");
        String apk = r.optString("url");
        if (apk.isEmpty()) return;
        if (force) locked = true;
        offered = r.optInt("versionCode");
        if (showing != null && showing.isShowing() && showing.getOwnerActivity() == a) return;
        boolean en = I18n.en();
        String notes = r.optString("notes");
        AlertDialog d = new AlertDialog.Builder(a)
                .setTitle((en ? "New version " : "إصدار جديد ") + r.optString("versionName"))
                .setMessage((force ? (en ? "This update is required.\n" : "هذا التحديث إلزامي.\n") : "") + notes)
                .setCancelable(!force)
                .setPositiveButton(en ? "Update" : "تحديث", null)
                .setNegativeButton(force ? (en ? "Exit" : "خروج") : (en ? "Later" : "لاحقاً"), null)
                .create();
        d.setOwnerActivity(a);
        d.setOnShowListener(new ShowUpdateListener(a, d, apk, force));
        showing = d;
        d.show();
    }

    // Wires the buttons once shown, so a press does not close the dialog by itself.
    static void onShowDialog(AlertDialog d, boolean force, Activity a, String apk, DialogInterface di) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener(a, d, apk, force));
        d.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new DialogClickListener(d, force, a, 1));
    }

    /** Starts the download; its progress replaces the dialog's message. */
    static void onDownloadClick(boolean force, AlertDialog d, Activity a, String apk, View v) {
        v.setEnabled(false);
        TextView progress = d.findViewById(android.R.id.message);
        UpdateInstaller.showProgress(progress, 0);
        Net.EXECUTOR.execute(() -> UpdateInstaller.downloadInBackground(a, apk, progress, d));
    }

    /** Later; a forced update cannot be put off, so the app leaves instead. */
    static void dismissAndMaybeExit(AlertDialog d, boolean force, Activity a, View v) {
        d.dismiss();
        if (force) a.finishAffinity();
    }
}
