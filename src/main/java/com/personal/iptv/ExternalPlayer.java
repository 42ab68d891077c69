/*
 * Hands a stream URL to another installed app as an ACTION_VIEW intent with a video type. players
 * asks the package manager and drops this app and the gallery packages. available and open use
 * that list to choose one of three paths. With no player, a dialog offers the store page or
 * copying the link. With one player, that app is launched directly. With several, a system chooser
 * opens with the same packages excluded. copyLinkToClipboard and openVlcStore carry out the copy
 * and store actions.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Opens a video URL in another app (e.g. VLC) via ACTION_VIEW. With a single
 * player it opens directly, with several a chooser is shown, and with none
 * the VLC store page or copying the link is offered.
 */
final class ExternalPlayer {

    /** Gallery apps that claim video intents but are not players. */
    private static final Set<String> NOT_PLAYERS = new HashSet<>(Arrays.asList(
            "com.google.android.apps.photos",
            "com.sec.android.gallery3d",
            "com.miui.gallery",
            "com.android.gallery3d",
            "com.coloros.gallery3d"));

    /** Action codes for the dialog button listeners. */
    private static final int DOWNLOAD_OFFER  = 1;
    /**
     * These codes are passed to the listener constructors of the no-player dialog, one per button.
     */
    private static final int COPY_LINK = 2;

    /** True when at least one app other than this one and the galleries
     *  can open the URL as video. */
    public static boolean available(Context c, String url) {
        return !players(c, url).isEmpty();
    }

    public static Intent intent(String url, String title) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), "video/*");
        // The title goes under both a plain "title" key and EXTRA_TITLE, so a player reading
        // either key receives it.
        i.putExtra("title", title);
        i.putExtra(Intent.EXTRA_TITLE, title);
        // This flag grants the receiving app read access to the data URI.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return i;
    }

    public static void open(Activity a, String url, String title, Runnable onHandoff) {
        if (!available(a, url)) {
            // No player installed: offer the VLC store page or copying the link.
            new AlertDialog.Builder(a)
                    .setTitle(I18n.t("مشغل خارجي"))
                    .setMessage(I18n.t("لا يوجد مشغّل فيديو مثبّت على الجهاز. ثبّت VLC (مجاني) وبعدها سيفتح هذا الزر الفيديو فيه مباشرة."))
                    .setPositiveButton(I18n.t("تحميل VLC"), new DialogClickRouter(a, DOWNLOAD_OFFER))
                    .setNeutralButton(I18n.t("نسخ رابط الفيديو"), new DialogClickDispatcher(a, title, url, COPY_LINK))
                    .setNegativeButton(I18n.t("إلغاء"), null)
                    .show();
            return;
        }
        // onHandoff runs only when a player exists, and before any activity is started.
        if (onHandoff != null) onHandoff.run();
        List<ResolveInfo> apps = players(a, url);
        Intent i = intent(url, title);
        if (apps.size() == 1) {
            // With exactly one candidate the intent is made explicit, so no chooser appears.
            i.setClassName(apps.get(0).activityInfo.packageName, apps.get(0).activityInfo.name);
            a.startActivity(i);
            return;
        }
        // Hide gallery apps and this app's own activities from the chooser.
        Intent chooser = Intent.createChooser(i, I18n.t("افتح باستخدام"));
        List<ComponentName> excluded = new ArrayList<>();
        // This query uses the titled intent, which has the same action, data and type as the one
        // players used, so it finds the same activities.
        for (ResolveInfo ri : a.getPackageManager().queryIntentActivities(i, 0)) {
            if (NOT_PLAYERS.contains(ri.activityInfo.packageName)
                    || a.getPackageName().equals(ri.activityInfo.packageName)) {
                excluded.add(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
            }
        }
        // The exclude extra takes component names rather than packages, so every matching activity
        // of a skipped package is listed.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                excluded.toArray(new ComponentName[0]));
        a.startActivity(chooser);
    }

    private static List<ResolveInfo> players(Context c, String url) {
        List<ResolveInfo> players = new ArrayList<>();
        for (ResolveInfo ri : c.getPackageManager()
                .queryIntentActivities(intent(url, ""), 0)) {
            String pkg = ri.activityInfo.packageName;
            if (c.getPackageName().equals(pkg) || NOT_PLAYERS.contains(pkg)) continue;
            players.add(ri);
        }
        return players;
    }

    /** Copies the video link to the clipboard. */
    public static void copyLinkToClipboard(Activity a, String title, String url,
                                            DialogInterface d, int which) {
        ClipboardManager cm =
                (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The title becomes the clip label, and the clip holds only the URL.
        cm.setPrimaryClip(ClipData.newPlainText(title, url));
        Toast.makeText(a, I18n.t("تم نسخ الرابط"), Toast.LENGTH_SHORT).show();
    }

    /** Opens VLC in the store app, or on the Play web page if that fails. */
    public static void openVlcStore(Activity a, DialogInterface d, int w) {
        try {
            // startActivity throws when no app handles the market scheme, and the catch then opens
            // the web address instead.
            a.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=org.videolan.vlc")));
        } catch (Exception e) {
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=org.videolan.vlc")));
        }
    }

    /**
     * This overload opens the player without a handoff callback.
     */
    public static void open(Activity a, String url, String title) { open(a, url, title, null); }
}
