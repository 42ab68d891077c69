/*
 * Process-wide startup: it initialises language, the error log and settings in that order, then
 * migrates and applies settings. It installs a crash handler that records the error and passes it
 * on. Finally it creates notification channels, starts the app's background components and runs
 * the licence check.
 */
package com.personal.iptv;

import android.app.Application;
import android.util.Log;

public final class SohbatnaApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Language first — everything built from here on may already read those strings.
        I18n.init(this);
        // Early, so a crash during startup is recorded.
        ErrorLog.init(this);
        // Settings, ahead of anything that reads them.
        AppSettings.init(this);
        AppSettings app = new AppSettings(this);
        // The start-section migration runs on every launch, after AppSettings.init and before
        // night mode is applied.
        app.migrateStartSection();
        AppSettings.applyNightMode(this);

        // Anything uncaught is written down before the process dies with it. We
        // chain to the previous handler so normal crash handling is untouched.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                // Only the top stack frame is recorded, as "Type: message @File:line". An empty
                // stack trace drops the location part.
                StackTraceElement top = error.getStackTrace().length > 0 ? error.getStackTrace()[0] : null;
                ErrorLog.logNow("Crash", error.getClass().getSimpleName() + ": " + error.getMessage()
                        + (top == null ? "" : " @" + top.getFileName() + ":" + top.getLineNumber()));
            } catch (Throwable logFailure) {
                // A failure while logging goes only to logcat, so the original error still reaches
                // the previous handler.
                Log.e("Sohbatna", "error log failed", logFailure);
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });

        Reminders.createChannel(this);
        PushNotifications.createChannel(this);
        Sync.init(this);
        ExpiryCheck.init(this);
        PhoneRemote.init(this);
        PrayerAlerts.init(this);
        CenterFix.init(this);
        Teams.init(this);
        NewEpisodes.init(this);
        Licence.check(this, null);
    }
}
