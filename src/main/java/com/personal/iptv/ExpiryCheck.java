/*
 * Keeps the subscription expiry per profile and shows the warning dialog on whichever activity is
 * in front. init records the application context, tracks the resumed activity and starts TICK,
 * which calls check every six hours. check takes the expiry from the caller or from an
 * account_info request, and apply stores it and decides whether a dialog is due. exp and text read
 * the stored value back.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Drives the expiry warning from any screen. An Xtream account_info probe
 * runs on a slow tick, stores the expiry per profile, and shows the warning
 * once per {profile, date, level} on the activity currently in front.
 */
final class ExpiryCheck {
    private ExpiryCheck() {}

    /** Application context, set by {@link #init}. */
    private static Context app;
    /** The activity the user is currently on (null in background). */
    private static Activity top;

    /** Stores the expiry for the profile and shows the warning if it is due. */
    private static void apply(final String profile, long exp) {
        try {
            // The value is stored even when it is 0, so a probed account without expiry reads as 0
            // from exp rather than the never-probed -1.
            prefs(app).edit().putLong("exp:" + profile, exp).apply();
            if (exp <= 0) return;                      // no expiry / failed probe
            long now = System.currentTimeMillis();
            int level = Expiry.level(now, exp);
            String tag = Expiry.tag(profile, exp, level);
            // The field is read once into a local, so the checks and the dialog use the same
            // activity.
            final Activity top = ExpiryCheck.top;
            // Only one expWarned tag is kept, so the comparison is always against the latest tag
            // shown for any profile.
            if (level == 0 || tag.equals(prefs(app).getString("expWarned", ""))) return;
            // Not while no screen is in front or during playback.
            if (top == null || top.isFinishing()
                    || top instanceof PlayerActivity || top instanceof MultiScreenActivity) return;
            // Show once per warning level: a 30-day notice must not suppress the
            // later week/day/expired escalation for the same expiry instant.
            prefs(app).edit().putString("expWarned", tag).apply();
            // When the early return above skips the dialog because no screen or a player is in
            // front, no tag was written, so a later apply or tick tries again.
            new AlertDialog.Builder(top, AppResources.style.FilterDialog)
                    .setTitle(Expiry.title(now, exp))
                    .setMessage(Expiry.text(now, exp, TimeZone.getDefault())
                            + "\n\n" + Expiry.body())
                    .setPositiveButton(I18n.t("تمام"), null)
                    .show();
        } catch (Exception e) {               // never break the activity
            // Some exceptions carry no message, so the class name is logged instead.
            ErrorLog.log("Expiry", e.getMessage() == null
                    ? e.getClass().getSimpleName() : e.getMessage());
        }
    }

    public static Activity getTop() { return top; }

    public static void setTop(Activity a) { top = a; }

    public static void storeExpiry(String profile, long exp) { apply(profile, exp); }

    /** Probe account_info for the active account, then run {@code done}.
     *  A non-null {@code knownExp} means the caller already has the expiry;
     *  the server call is skipped then.
     *  Requires {@link #init}; silently no-op without credentials. */
    public static void check(Long knownExp, Runnable done) {
        Context app = ExpiryCheck.app;
        // Before init, without credentials, or when the request fails, done is never run.
        if (app == null) return;
        final SessionStore s = new SessionStore(app);
        if (!s.hasCredentials()) return;
        // The profile is captured before the request, so the result is saved under the profile
        // that was active when the probe started.
        final String profile = s.activeId();
        if (knownExp != null) {
            apply(profile, knownExp);
            if (done != null) done.run();
            return;
        }
        new XtreamClient(s.server(), s.username(), s.password())
                .accountInfo(new XtreamClient.Callback<JSONObject>() {
            @Override public void onSuccess(JSONObject info) {
                JSONObject ui = info.optJSONObject("user_info");
                Object raw = ui == null ? null : ui.opt("exp_date");
                // JSONObject.NULL is mapped to null so a JSON null counts as missing and is stored
                // as 0.
                apply(profile, Expiry.parse(raw == JSONObject.NULL ? null : raw));
                if (done != null) done.run();
            }
            @Override public void onError(String m) {
                ErrorLog.log("Expiry", m);
            }
        });
    }

    /** Stored expiry (epoch s) for the active profile; -1 = never probed. */
    public static long exp(Context c) {
        // The default of -1 separates never stored from the 0 that apply writes for no expiry.
        return prefs(c).getLong("exp:" + new SessionStore(c).activeId(), -1);
    }

    public static void init(Application app) {
        ExpiryCheck.app = app.getApplicationContext();
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity a) { setTop(a); }
            public void onActivityPaused(Activity a) {
                // The top is cleared only if this activity is still the recorded top, so a late
                // callback from an older screen cannot wipe the newer one.
                if (getTop() == a) setTop(null);
            }
            public void onActivityDestroyed(Activity a) {
                if (getTop() == a) setTop(null);
            }
            public void onActivityCreated(Activity a, Bundle s) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle o) {}
        });
        // First check shortly after start, then every 6h via TICK.
        Net.MAIN.postDelayed(TICK, 6000L);
    }

    /** Settings line text for the active account; "" when unknown (yet). */
    public static String text(Context c) {
        long exp = exp(c);
        // Never probed gives an empty line, and 0 gives the no-expiry note from Expiry.text.
        return exp < 0 ? "" : Expiry.text(System.currentTimeMillis(),
                exp, TimeZone.getDefault());
    }

    /** Re-check every 6h. */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            check(null, null);
            // Reposting from inside run keeps the 21,600,000 ms cycle going, counted from the end
            // of each check call.
            Net.MAIN.postDelayed(this, 6 * 60 * 60 * 1000L);
        }
    };


    private static SharedPreferences prefs(Context c) {
        // Using the application context makes every Context passed in reach the same preferences
        // file.
        return c.getApplicationContext()
                .getSharedPreferences("hooksha_acct", Context.MODE_PRIVATE);
    }
}
