package com.personal.iptv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/* The launcher entry: no account opens sign-in, a saved account lands in the start section (Home after its preload). */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void firstStartOpensSignIn() throws Exception {
        StandIns.start();
        assertEquals(LoginActivity.class.getName(), launch());
    }

    @Test public void relaunchLandsInTheStartSection() throws Exception {
        Accounts.xtream(app);
        assertEquals(LauncherActivity.class.getName(), launch());  // the default start section
        new AppSettings(app).setStartSection(Models.Section.HOME);
        assertEquals(HomeActivity.class.getName(), launch());
    }

    /** Starts the app's launcher activity from the manifest and returns the screen it opens. */
    private String launch() throws Exception {
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), main.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, main).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = Shadows.shadowOf(splash).getNextStartedActivity();
        }
        return next == null ? null : next.getComponent().getClassName();
    }
}
