/*
 * Plays the prayer-time alert: a lifecycle hook in init tracks which activity is in front and
 * re-arms the prayer watcher on every resume, and fire shows a banner there and then sounds the
 * adhan, a notification beep or nothing, according to the saved settings. The adhan player is one
 * shared static that stop releases and clears. The front reference and a delayed background check
 * let the adhan end once the app has stayed out of view for 1.5 seconds.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.Calendar;

final class PrayerAlerts {

    interface Target { void onAdhan(boolean voice); }

    /**
     * All posts go to the main looper, so the delayed stop checks run on the same thread as the
     * lifecycle callbacks.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a paused or destroyed activity can be collected; null means none of the app's
     * activities is resumed.
     */
    private static WeakReference<Activity> front = new WeakReference<>(null);
    /**
     * Non-null only while a player has been started and not yet stopped; playing() and
     * remainingMs() read it directly.
     */
    private static MediaPlayer adhan;
    // Stops the adhan once none of the app's activities is in front any more.
    private static final Runnable stopIfBackground = () -> { if (front.get() == null) stop(); };
    /**
     * Posted by playAdhan only when a positive cap is given, and always removed again in stop.
     */
    private static final Runnable capStop = PrayerAlerts::stop;

    private PrayerAlerts() {}

    static void init(android.app.Application app) {
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) {
                // Resuming an activity cancels any pending background stop, so moving between the
                // app's own screens keeps the adhan playing.
                front = new WeakReference<>(a);
                ui.removeCallbacks(stopIfBackground);
                arm(a);
            }
            public void onActivityPaused(Activity a) {
                // Clears front only if the paused activity is still the recorded one, so a late
                // pause of an older activity cannot wipe a newer front.
                if (front.get() == a) front = new WeakReference<>(null);
                ui.removeCallbacks(stopIfBackground);
                // A resume within 1500 ms cancels this; otherwise stopIfBackground finds front
                // null and stops playback.
                ui.postDelayed(stopIfBackground, 1500);
            }
            public void onActivityCreated(Activity a, android.os.Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, android.os.Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    static void arm(Activity a) {
        PrayerSettings cfg = new PrayerSettings(a);
        // With alerts switched off, any existing watch is dropped rather than left running.
        if (!cfg.on()) { Prayer.unwatch(); return; }
        Context app = a.getApplicationContext();
        // The watcher gets the application context, not the resumed activity.
        Prayer.watch(app, (p, when) -> onPrayerTime(app, p, when));
    }

    /** The live channel and programme last seen on screen, noted once a minute by the player. */
    private static int nowChannelId;
    private static String nowChannel = "", nowProgramme = "";
    /** The prayer time whose countdown banner was already shown, so each shows once. */
    private static long countedDown;

    static void noteNow(int channelId, String channelName, String programmeTitle) {
        nowChannelId = channelId;
        nowChannel = channelName;
        nowProgramme = programmeTitle;
    }

    /**
     * Called once a minute while the player is open: within five minutes of the next prayer it
     * shows one "time left" banner for that prayer.
     */
    static void onScreenTick(Activity a, String channelName) {
        PrayerSettings cfg = new PrayerSettings(a);
        Prayer.City city = cfg.on() ? cfg.city(a) : null;
        if (city == null) return;
        long now = System.currentTimeMillis();
        try {
            for (java.util.Map.Entry<String, Calendar> e : Prayer.times(a, Calendar.getInstance(), city).entrySet()) {
                long at = e.getValue().getTimeInMillis();
                if ("sunrise".equals(e.getKey()) || at <= now) continue;
                long mins = (at - now + 59_999) / 60_000;
                if (mins <= 5 && countedDown != at) {
                    countedDown = at;
                    PrayerBanner.show(a, I18n.t("الوقت المتبقي لصلاة") + " " + label(e.getKey()) + ": " + mins + " "
                            + (I18n.en() ? "min" : "د"));
                }
                return;
            }
        } catch (Exception ignored) {}
    }

    static void onPrayerTime(Context ctx, String prayer, Calendar when) {
        fire(ctx, prayer);
    }

    static void fire(Context app, String prayer) {
        Activity a = front.get();
        if (a != null) {
            PrayerBanner.show(a, I18n.t("حان الآن وقت صلاة") + " " + label(prayer));
        }
        // Sunrise gets the banner only, never a sound or a Target callback.
        if ("sunrise".equals(prayer)) return;
        String mode = new PrayerSettings(app).adhan();
        // Any mode other than "voice" or "beep", including the default "off", stays silent.
        boolean voice = "voice".equals(mode);
        // A cap of 0 posts no capStop, so the adhan runs until it completes or stop is called.
        if (voice) playAdhan(app, 0);
        else if ("beep".equals(mode)) beep(app);
        // The front activity is told whether the voice adhan started, even when the mode is beep
        // or off.
        if (a instanceof Target) ((Target) a).onAdhan(voice);
    }

    static String label(String prayer) {
        // Null maps to the empty string, so the switch falls to default and returns "".
        switch (prayer == null ? "" : prayer) {
            case "fajr":    return I18n.t("الفجر");
            case "dhuhr":   return I18n.t("الظهر");
            case "asr":     return I18n.t("العصر");
            case "maghrib": return I18n.t("المغرب");
            case "isha":    return I18n.t("العشاء");
            case "sunrise": return I18n.t("الشروق");
            default:        return "";
        }
    }

    static void playAdhan(Context app, long capMs) {
        // Releases any earlier player first, so at most one adhan plays at a time.
        stop();
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            AssetFileDescriptor fd = app.getResources().openRawResourceFd(AppResources.raw.adhan);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed once setDataSource has been given its file, offset and
            // length.
            fd.close();
            mp.setOnCompletionListener(PrayerAlerts::onAdhanCompleted);
            mp.prepare();
            mp.start();
            // Assigned only after start succeeds; if any step throws, adhan stays null and the
            // error is logged.
            adhan = mp;
            if (capMs > 0) ui.postDelayed(capStop, capMs);
        } catch (Exception e) { ErrorLog.log("Prayer", "adhan: " + e.getMessage()); }
    }

    static void onAdhanCompleted(MediaPlayer mp) { stop(); }

    static boolean playing() { return adhan != null; }

    static void stopIfNotFront() { if (front.get() == null) stop(); }

    static long remainingMs() {
        try {
            // For example, a duration of 180000 ms at position 60000 gives 120000; a position past
            // the duration gives 0 rather than a negative value.
            if (adhan != null) return Math.max(0, adhan.getDuration() - adhan.getCurrentPosition());
        } catch (Exception ignored) {}
        return 0;
    }

    static void stop() {
        ui.removeCallbacks(capStop);
        MediaPlayer mp = adhan;
        // Cleared before release, so playing() reports false and a second stop call finds nothing
        // to release.
        adhan = null;
        if (mp != null) {
            // stop can throw in some player states; release still runs afterwards.
            try { mp.stop(); } catch (Exception ignored) {}
            mp.release();
        }
    }

    static void beep(Context app) {
        try {
            android.media.Ringtone r = android.media.RingtoneManager.getRingtone(app,
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
            // getRingtone may return null when no default notification sound resolves, in which
            // case nothing plays.
            if (r != null) r.play();
        } catch (Exception e) { ErrorLog.log("Prayer", String.valueOf(e.getMessage())); }
    }
}
