/*
 * Keeps programme and match reminders as a JSON array in private SharedPreferences and turns them
 * into alarms, notifications and in-app dialogs. Every read goes through all(), which parses the
 * list, drops expired entries and writes back, and every change reads the list, edits it and saves
 * it. Adding a reminder schedules an AlarmManager broadcast to ReminderReceiver about a minute
 * before the start, carrying the reminder id; notify() posts the notification that reopens
 * HomeActivity with that id. check() shows a dialog for a due reminder and marks it fired.
 * Programme ids are "channelId:start"; match ids are "m:" plus the match id, with channelId 0.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

// Reminders for upcoming programmes.
final class Reminders {

    /**
     * Names both the notification channel and the SharedPreferences file that holds the list.
     */
    static final String CHANNEL_ID = "reminders";
    /**
     * Extra key for the reminder id, used in the alarm broadcast and in the notification's open
     * intent.
     */
    static final String EXTRA_ID = "reminder_id";
    private Reminders() {}

    /**
     * One stored reminder; start is in epoch seconds, and channelId 0 marks a match reminder,
     * which has no channel.
     */
    public static final class Item {
        String id, channelName, title;
        int channelId, teamId;
        long start;
        boolean fired;
        boolean auto;             // added automatically for a team
        Models.MediaEntry channel;       // null for match reminders
    }

    // Programme dialog for an EPG entry, offering to set or cancel its reminder.
    public static void dialog(final android.app.Activity activity,
                       final Models.MediaEntry channel,
                       final Models.EpgEntry e,
                       final Runnable onChanged) {
        // Read once when the dialog opens, so the button label shows the state at that moment; the
        // toggle itself reads the list again.
        boolean exists = has(activity, channel.id, e.startEpochSeconds);
        // No time zone is set, so times use the device default; Locale.US keeps the digits Latin.
        java.text.SimpleDateFormat tf =
                new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US);
        new AlertDialog.Builder(activity, R.style.FilterDialog)
                .setTitle(e.title)
                .setMessage(channel.name + " — "
                        + tf.format(new java.util.Date(e.startEpochSeconds * 1000L))
                        + (e.description.isBlank() ? "" : "\n\n" + e.description))
                .setPositiveButton(I18n.t(exists ? "إلغاء التذكير" : "ذكّرني"),
                        (d, which) -> onToggleClicked(activity, channel, e, onChanged))
                .setNegativeButton(I18n.t("إلغاء"), null)
                .show();
    }

    // Positive button: toggle the reminder and give feedback.
    private static void onToggleClicked(android.app.Activity activity, final Models.MediaEntry channel, final Models.EpgEntry e, final Runnable onChanged) {
        // Permission is asked for only when a reminder was added; removing one needs nothing.
        boolean on = toggle(activity, channel, e);
        if(on) requestPermission(activity); // POST_NOTIFICATIONS must be granted to notify at all
        android.widget.Toast.makeText(activity,
                I18n.t(on ? "سيتم تذكيرك قبل البداية بدقيقة"
                     : "تم إلغاء التذكير"),
                android.widget.Toast.LENGTH_SHORT).show();
        // Runs after either outcome so the caller can redraw its reminder marks.
        if (onChanged != null) onChanged.run();
    }

    // Ask for POST_NOTIFICATIONS (Android 13+) when it is not granted yet.
    public static void requestPermission(android.app.Activity activity) {
        // Below API 33 posting needs no runtime permission, so nothing is asked.
        if (android.os.Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(activity,
                    android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ android.Manifest.permission.POST_NOTIFICATIONS }, 53);
        }
    }

    public static void createChannel(Context c) {
        // Notification channels exist only from API 26; creating one again with the same id adds
        // no duplicate.
        if (android.os.Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    I18n.t("تذكير البرامج"),
                    NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * The whole list lives under the single key "reminders" in this file.
     */
    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(CHANNEL_ID, Context.MODE_PRIVATE);
    }

    // Live reminders; ones that started an hour ago or earlier are dropped.
    public static synchronized java.util.List<Item> all(Context c) {
        java.util.List<Item> out = new java.util.ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        boolean pruned = false;
        // Entries that are not objects are skipped and missing fields read as empty, 0 or false; a
        // parse failure ends the loop and keeps the items read so far.
        try {
            org.json.JSONArray arr = new org.json.JSONArray(
                    prefs(c).getString("reminders", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Item it = new Item();
                it.id = o.optString("id");
                it.channelId = o.optInt("channelId");
                it.channelName = o.optString("channelName");
                it.title = o.optString("title");
                it.start = o.optLong("start");
                it.fired = o.optBoolean("fired");
                it.auto = o.optBoolean("auto");
                it.teamId = o.optInt("teamId");
                org.json.JSONObject ch = o.optJSONObject("channel");
                it.channel = ch == null ? null : Models.fromJson(ch);
                // 3600 s window — prune items whose notification window has closed
                if (it.start + 3600 <= now) { pruned = true; continue; }
                out.add(it);
            }
        } catch (Exception ignored) {}
        // Writes back only when something was pruned, so plain reads do not rewrite the
        // preferences.
        if (pruned) save(c, out);
        return out;
    }

    /**
     * Shares the class lock with all(). apply() updates the in-memory preferences at once and
     * writes to disk later.
     */
    private static synchronized void save(Context c, java.util.List<Item> items) {
        org.json.JSONArray arr = new org.json.JSONArray();
        for (Item it : items) {
            try {
                org.json.JSONObject o = new org.json.JSONObject()
                        .put("id", it.id)
                        .put("channelId", it.channelId)
                        .put("channelName", it.channelName)
                        .put("title", it.title)
                        .put("start", it.start)
                        .put("fired", it.fired);
                // auto and teamId are written only for automatic items; all() reads their absence
                // as false and 0.
                if (it.auto) o.put("auto", true).put("teamId", it.teamId);
                if (it.channel != null) o.put("channel", Models.toJson(it.channel));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        prefs(c).edit().putString("reminders", arr.toString()).apply();
    }

    public static boolean has(Context c, int channelId, long startEpoch) {
        // Builds the id the same way as toggle(); a reminder that has already fired still counts
        // as set.
        return find(c, channelId + ":" + startEpoch) != null;
    }

    public static Item find(Context c, String id) {
        // Each call parses the whole list again through all(), so pruning also happens here.
        for (Item it : all(c)) if (it.id.equals(id)) return it;
        return null;
    }

    // Where it is on: "على <channel>" for a channel, the bare league name
    // for a match reminder.
    public static String where(Item it) {
        // channelId 0 comes only from matchItem(), so match reminders show the league name without
        // the "on" prefix.
        return it.channelId == 0 ? it.channelName
                : I18n.t("على ") + it.channelName;
    }

    // Toggle a reminder for a programme; true when it is now set.
    public static synchronized boolean toggle(Context c, Models.MediaEntry ch, Models.EpgEntry e) {
        java.util.List<Item> items = all(c);
        // Example: channel 12 at start 5000 gives "12:5000".
        String id = ch.id + ":" + e.startEpochSeconds;
        for (Item it : items) {
            if (it.id.equals(id)) {
                // Removing inside the for-each is followed at once by a return, so iteration never
                // continues over the changed list.
                items.remove(it);
                save(c, items);
                // Rebuilds the same PendingIntent as the one scheduled, so AlarmManager finds and
                // cancels it.
                cancelAlarm(c, it);
                return false;
            }
        }
        Item it = new Item();
        it.id = id;
        it.channelId = ch.id;
        it.channelName = ch.name;
        it.title = e.title;
        it.start = e.startEpochSeconds;
        // Keeps the whole channel entry, stored through Models.toJson, so a due reminder can be
        // played without looking the channel up.
        it.channel = ch;
        items.add(it);
        save(c, items);
        schedule(c, it);
        return true;
    }

    public static void schedule(Context c, Item it) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // Example: start 10000 s gives (10000 - 60) * 1000 = 9,940,000 ms; if that time has
        // passed, the alarm fires one second from now, so late reminders still ring.
        long fire = Math.max(System.currentTimeMillis() + 1000L,
                (it.start - 60L) * 1000L);  // a minute before the showing
        PendingIntent pi = alarmIntent(c, it);
        try {
            // exact alarms need the exact-alarm permission on Android 12+
            if (android.os.Build.VERSION.SDK_INT < 31
                    || am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fire, pi);
                return;
            }
        } catch (SecurityException ignored) {}
        // otherwise an inexact window of up to 10 minutes ending at the fire time
        long wFire = Math.max(System.currentTimeMillis() + 1000L, fire - 600_000L);
        am.setWindow(AlarmManager.RTC_WAKEUP, wFire,
                Math.max(1000L, fire - wFire), pi);
    }

    private static PendingIntent alarmIntent(Context c, Item it) {
        Intent i = new Intent(c, ReminderReceiver.class)
                .setAction("com.personal.iptv.REMINDER")
                .putExtra(EXTRA_ID, it.id);
        // The id's hashCode is the request code, so each reminder has its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras when it is scheduled again.
        return PendingIntent.getBroadcast(c, it.id.hashCode(), i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void cancelAlarm(Context c, Item it) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches by action, component and request code, so the rebuilt intent finds
        // the original.
        if (am != null) am.cancel(alarmIntent(c, it));
    }

    // re-arm the alarms of the pending reminders
    public static void rescheduleAll(Context c) {
        long now = System.currentTimeMillis() / 1000L;
        for (Item it : all(c)) {
            // Example: start 1000 is scheduled again while now is at most 1059; at 1060 it is
            // skipped. schedule() moves a past fire time to one second from now.
            if (!it.fired && it.start > now - 60) schedule(c, it);
        }
    }

    // Show the first live reminder whose time has come; each fires exactly
    // once, tap plays the stored channel.
    public static void check(final Activity activity, final Watch watch) {
        // A finishing activity cannot show the dialog.
        if (activity.isFinishing()) return;
        long now = System.currentTimeMillis() / 1000L;
        for (Item it : all(activity)) {
            if (it.fired) continue;
            // Due from one minute before the start until one hour after it, the same hour after
            // which all() prunes; for start 1000 that is now 940 to 4599.
            if (it.start - 60 <= now && now < it.start + 3600) {
                // deliver even without a playable channel — a remind-me
                // ring is useful as text alone
                markFired(activity, it.id);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(activity, R.style.FilterDialog)
                        .setTitle(I18n.t("بدأ الآن: ") + it.title)
                        .setMessage(where(it));
                if (it.channel != null) {
                    builder.setPositiveButton(I18n.t("مشاهدة"),
                    (d, which) -> playReminder(watch, it));
                    builder.setNegativeButton(I18n.t("لاحقاً"), null);
                } else {
                    builder.setPositiveButton(I18n.t("تمام"), null);
                }
                builder.show();
                // Other due reminders wait for later calls.
                return; // one dialog per check
            }
        }
    }

    /**
     * The caller supplies playback; reminders only hand over the stored channel.
     */
    public interface Watch { void play(Models.MediaEntry channel); }

    // play it
    private static void playReminder(Watch watch, Item it) { watch.play(it.channel); }

    public static synchronized void markFired(Context c, String id) {
        java.util.List<Item> items = all(c);
        // Marks every item with this id; an unknown id changes nothing, though the list is still
        // saved.
        for (Item it : items) if (it.id.equals(id)) it.fired = true;
        save(c, items);
    }

    // ---- match reminders: toggled by the user or added automatically
    // for a team; they behave like any reminder — one notification, fires once. ----
    public static String matchId(Fixtures.Match m) { return "m:" + m.id; }

    // Adds a plain reminder for a match, or removes it; false = now off.
    // It is not flagged auto, so removeAuto never drops it.
    public static synchronized boolean toggleMatch(Context c, Fixtures.Match m) {
        // Any existing entry with this id is removed, even one added automatically for a team.
        java.util.List<Item> items = all(c);
        String id = matchId(m);
        for (Item it : items) {
            if (it.id.equals(id)) {
                items.remove(it); save(c, items); cancelAlarm(c, it);
                return false;
            }
        }
        Item it = matchItem(m, false, 0);
        items.add(it); save(c, items); schedule(c, it);
        return true;
    }

    /**
     * channelId 0 and the league as channelName make where() print the league alone, and with no
     * channel check() offers only a plain acknowledge button.
     */
    private static Item matchItem(Fixtures.Match m, boolean auto, int teamId) {
        Item it = new Item();
        it.id = matchId(m);
        it.channelId = 0;
        it.channelName = m.league;
        it.title = m.title();
        it.start = m.start;
        it.auto = auto;
        it.teamId = teamId;
        return it;
    }

    // A reminder for this match set, toggled or automatic?
    public static boolean hasMatch(Context c, Fixtures.Match m) {
        return find(c, matchId(m)) != null;
    }

    // Adds an automatic reminder for a team's match unless the match already
    // has one; true when added.
    public static synchronized boolean addAutoMatch(Context c, Fixtures.Match m, int teamId) {
        java.util.List<Item> items = all(c);
        // Any entry with this id blocks the add, whether set by the user or for another team, so
        // teamId stays that of the first adder.
        for (Item it : items) if (it.id.equals(matchId(m))) return false;
        Item it = matchItem(m, true, teamId);
        items.add(it); save(c, items); schedule(c, it);
        return true;
    }

    // Post the reminder notification now.
    public static void notify(Context c, Item it) {
        // Without the permission on API 33 and above, nothing is posted and nothing else is tried.
        if (android.os.Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(c, android.Manifest.permission.POST_NOTIFICATIONS)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // CLEAR_TOP with SINGLE_TOP lets a running HomeActivity receive the id instead of a new
        // copy being stacked.
        Intent open = new Intent(c, HomeActivity.class)
                .putExtra(EXTRA_ID, it.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(c, it.id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // the start time while it is still ahead; "now" once it is close or past
        boolean early = System.currentTimeMillis() / 1000L < it.start - 150;
        String when = early
                ? I18n.t("يبدأ الساعة") + " "
                        + new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
                                .format(new java.util.Date(it.start * 1000L)) + ": "
                : I18n.t("بدأ الآن: ");
        NotificationCompat.Builder b = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_bell)
                .setContentTitle(when + it.title)
                // Line 2: where — an on/in sentence, not a bare name label
                .setContentText(where(it))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)      // auto-cancel on tap
                .setContentIntent(pi);
        // A SecurityException while posting is swallowed, so the reminder just goes unshown.
        try {
            NotificationManagerCompat.from(c).notify(it.id.hashCode(), b.build());
        } catch (SecurityException ignored) {}
    }

    // Drop a team's automatic reminders and cancel their alarms; returns how
    // many were removed.
    public static synchronized int removeAuto(Context c, int teamId) {
        // Only automatic items for this team go; reminders the user set on the same match are
        // kept.
        java.util.List<Item> items = all(c);
        java.util.List<Item> kept = new java.util.ArrayList<>();
        int removed = 0;
        for (Item it : items) {
            if (it.auto && it.teamId == teamId) { removed++; cancelAlarm(c, it); }
            else kept.add(it);
        }
        // Saves only when something was removed.
        if (removed > 0) save(c, kept);
        return removed;
    }
}
