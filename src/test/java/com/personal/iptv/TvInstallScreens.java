package com.personal.iptv;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/* Test helper for the TV install screens: waits for the screen's background work, and reads the report stand-in. */
final class TvInstallScreens {
    private TvInstallScreens() {}

    static void until(BooleanSupplier done, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts a search and leaves the screen after the search's result is posted but before it runs; true if the
        result then showed a dialog. */
    static boolean dialogAfterLeavingDuringSearch(ActivityController<? extends Activity> screen, View find) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        int shown = ShadowDialog.getShownDialogs().size();
        find.performClick();
        main.idle();
        for (long end = System.currentTimeMillis() + 20_000L; main.isIdle(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        screen.pause().stop().destroy();
        main.idle();
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** The install reports kept by the reports.example stand-in, as JSON text. */
    static String reports() throws Exception {
        try (InputStream in = new URL("https://reports.example/api/v1/diag").openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
