/*
 * Reads and writes the app's preferences in the private SharedPreferences file "app_settings",
 * through static helpers that take a Context and through instance methods bound to one prefs
 * handle. A few values are mirrored in static fields: init loads the merge flag and the per-title
 * quality map into memory so that mergeEnabled and qualityFor can answer without a Context. Until
 * init runs, mergeEnabled reports true and qualityFor returns null. Changing the theme applies the
 * night mode at once, and senior mode coordinates UiScale and Motion by saving their previous
 * values and restoring them later. Writes use apply, so they reach disk asynchronously.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/** Remembers preferences between runs: the section to open on launch, the aspect-ratio mode,
 *  player and UI options. Plain SharedPreferences. */
final class AppSettings {
    /**
     * This handle is opened once per instance; the static prefs(Context) helper opens the same
     * file name, so both kinds of access share one store.
     */
    private final SharedPreferences prefs;
    public AppSettings(Context context) {
        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    /**
     * Off by default.
     */
    public static boolean afrEnabled(Context c) { return prefs(c).getBoolean("afr", false); }
    public static void setAfrEnabled(Context c, boolean on) { prefs(c).edit().putBoolean("afr", on).apply(); }

    /** Resolves the stored theme to a night mode and pushes a changed mode to every live delegate. */
    public static void applyNightMode(Context c) {
        // theme() already normalises the stored value to "light", "system" or "dark", so mode is
        // always 1, -1 or 2.
        String t = theme(c);
        // 1 = night off, -1 = follow system, 2 = night on
        int mode = "light".equals(t) ? 1
                : "system".equals(t) ? -1
                : 2;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    /** Stored theme name: "light", "system" or "dark" (default). */
    public static String theme(Context c) {
        // A missing or unknown stored value reads as "dark"; for example, a stored "blue" comes
        // back as "dark".
        String t = prefs(c).getString("theme7", "dark");
        return "light".equals(t) || "system".equals(t) ? t : "dark";
    }
    public static void setTheme(Context c, String name) {
        // apply() updates the in-memory preference at once, so the applyNightMode call that
        // follows already reads the new theme.
        prefs(c).edit().putString("theme7", name).apply();
        applyNightMode(c);
    }

    /** Master gesture switch; on by default. */
    public static boolean gesturesEnabled(Context c) { return prefs(c).getBoolean("gestures", true); }
    public static void setGesturesEnabled(Context c, boolean on) { prefs(c).edit().putBoolean("gestures", on).apply(); }

    /** Master vibration switch; on by default. */
    public static boolean hapticsEnabled(Context c) { return prefs(c).getBoolean("haptics", true); }
    public static void setHapticsEnabled(Context c, boolean on) { prefs(c).edit().putBoolean("haptics", on).apply(); }

    public static boolean seniorMode(Context c) { return prefs(c).getBoolean("senior", false); }
    /**
     * Focus outline thickness in dp: 4 in senior mode and 3 otherwise.
     */
    public static int seniorFocusStrokeDp(Context c) { return seniorMode(c) ? 4 : 3; }

    /** Senior mode switches to the largest UI scale and turns motion off; the previous scale and
     *  motion setting are saved on the way in and restored on the way out. */
    public static void setSeniorMode(Context c, boolean on) {
        SharedPreferences p = prefs(c);
        // Re-entering the current state returns early; otherwise turning senior mode on twice
        // would overwrite the saved scale with the senior one and lose the original.
        if (on == p.getBoolean("senior", false)) return;
        if (on) {
            // The previous scale and motion setting are saved in the same edit as the flag, before
            // anything is changed.
            p.edit().putFloat("senior_prev_scale", UiScale.userMult(c))
                    .putString("senior_prev_fx", Motion.pref(c)).putBoolean("senior", true).apply();
            // The last entry of UiScale.CHOICES becomes the scale, and UiScale.changed is raised
            // after it is set.
            float[] choices = UiScale.CHOICES;
            UiScale.setUserMult(c, choices[choices.length - 1]);
            UiScale.changed = true;
            Motion.setPref(c, "off");
        } else {
            // The defaults 1.0 and "auto" apply when nothing was saved, for example if the flag
            // was set without passing through the on branch.
            float prevScale = p.getFloat("senior_prev_scale", 1.0f);
            String prevFx = p.getString("senior_prev_fx", "auto");
            p.edit().putBoolean("senior", false).apply();
            UiScale.setUserMult(c, prevScale);
            UiScale.changed = true;
            Motion.setPref(c, prevFx);
        }
    }

    /** Loads the merge flag and the per-title quality map, and resets the bandwidth estimate. */
    public static void init(Context c) {
        // The merge flag and quality map are static, so this temporary instance fills process-wide
        // state; bw is reset to 4.0 on every call.
        AppSettings settings = new AppSettings(c);
        mergeOn = Boolean.valueOf(settings.merge());
        settings.loadQuality();
        bw = 4.0;
    }

    /** Maps a missing or HOME start section to LAUNCHER; with [guest] set the name is returned as is. */
    public static String migratedStart(String name, boolean guest) {
        // In guest mode the name is returned untouched, even when null; otherwise null and HOME
        // both become LAUNCHER and any other name is kept.
        if (guest) return name;
        return name == null || Models.Section.HOME.name().equals(name)
                ? Models.Section.LAUNCHER.name() : name;
    }

    /**
     * volatile, so a value written by setMerge on one thread is visible to mergeEnabled on
     * another; null means not yet loaded and counts as enabled.
     */
    private static volatile Boolean mergeOn;
    static int mergeVersion;
    public static boolean mergeEnabled() { return mergeOn == null || mergeOn.booleanValue(); }
    public boolean merge() { return prefs.getBoolean("merge", true); }
    public void setMerge(boolean on) {
        prefs.edit().putBoolean("merge", on).apply();
        // Updates the static mirror together with the store, so mergeEnabled reflects the change
        // without another init.
        mergeOn = on;
    }

    /** Per-title quality choices, persisted as a JSON object under "quality". */
    private static Map<String, String> quality;
    static double bw = 4.0;

    /**
     * Rebuilds the map from the stored JSON; a string that cannot be parsed leaves an empty map,
     * and the method never throws.
     */
    private void loadQuality() { synchronized (AppSettings.class) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(prefs.getString("quality", "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.optString(key));
            }
        } catch (Exception e) {}
        quality = map;
    } }
    /**
     * Returns null for a null key, or when init has not yet loaded the map.
     */
    public static synchronized String qualityFor(String key) {
        Map<String, String> q = quality;
        return q != null && key != null ? q.get(key) : null;
    }
    /** Stores [value] for [key]; a null [value] removes the entry. */
    public void setQuality(String key, String value) { synchronized (AppSettings.class) {
        // Loads the map lazily if init has not run, so the write starts from the stored map
        // instead of replacing it with a single entry.
        if (quality == null) loadQuality();
        if (value == null) quality.remove(key);
        else quality.put(key, value);
        // The whole map is serialised again and stored on every change.
        prefs.edit().putString("quality", new JSONObject(quality).toString()).apply();
    } }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app_settings", Context.MODE_PRIVATE); }
    public String aspect() { return prefs.getString("aspect", "fit"); }
    public void setAspect(String name) { prefs.edit().putString("aspect", name).apply(); }
    /** What section the app opens to on launch — LAUNCHER by default and for an unknown stored name. */
    public Models.Section startSection() {
        try { return Models.Section.valueOf(prefs.getString("start", Models.Section.LAUNCHER.name())); }
        catch (Exception e) { return Models.Section.LAUNCHER; }
    }
    public void setStartSection(Models.Section s) { prefs.edit().putString("start", s.name()).apply(); }

    /** One-time upgrade of the stored start section through [migratedStart]. */
    public void migrateStartSection() {
        // The start_migrated_8 flag makes this run only once; a missing "start" key is passed as
        // null, becomes LAUNCHER and is written explicitly.
        if (prefs.getBoolean("start_migrated_8", false)) return;
        String start = migratedStart(prefs.contains("start") ? prefs.getString("start", null) : null, false);
        prefs.edit().putString("start", start).putBoolean("start_migrated_8", true).apply();
    }
    /** Screen-saver delay in minutes (default 5). */
    public int saverMinutes() { return prefs.getInt("saver", 5); }
    /**
     * There is no range check; the value is stored exactly as given.
     */
    public void setSaverMinutes(int min) { prefs.edit().putInt("saver", min).apply(); }
    /** Picture-in-Picture when the user leaves mid-playback; on by default. */
    public boolean pictureInPicture() { return prefs.getBoolean("pip", true); }
    public void setPictureInPicture(boolean on) { prefs.edit().putBoolean("pip", on).apply(); }
    /** Auto-retry a dropped stream; on by default. */
    public boolean autoRetry() { return prefs.getBoolean("retry", true); }
    public void setAutoRetry(boolean on) { prefs.edit().putBoolean("retry", on).apply(); }
    /** Show content ratings on titles; on by default. */
    public boolean showRatings() { return prefs.getBoolean("ratings", true); }
    public void setShowRatings(boolean on) { prefs.edit().putBoolean("ratings", on).apply(); }
    /** Resume remembered playback positions; on by default. */
    public boolean resumePlayback() { return prefs.getBoolean("resume", true); }
    public void setResumePlayback(boolean on) { prefs.edit().putBoolean("resume", on).apply(); }
    /** Player buffer profile; defaults to "balanced". */
    public String bufferProfile() { return prefs.getString("buffer", "balanced"); }
    public void setBufferProfile(String p) { prefs.edit().putString("buffer", p).apply(); }

}
