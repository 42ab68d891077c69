package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

/* The provider's expiry warning: read from the panel's user_info, shown once per level on the screen in front. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryWarningTest {
    @Test public void warnsBeforeAndAfterTheProviderExpiry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Accounts.xtream(app, "soon", "soon");  // ends in 12 hours
        ExpiryCheck.init(app);
        Robolectric.buildActivity(Activity.class).setup();

        ExpiryCheck.check(null, null);
        for (int i = 0; i < 300 && ExpiryCheck.exp(app) < 0; i++) { Shadows.shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        assertEquals("ينتهي الاشتراك غداً", title());

        // Once per level: the same check again shows nothing new.
        ShadowAlertDialog.reset();
        ExpiryCheck.check(ExpiryCheck.exp(app), null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The same expiry passing: the expired warning follows the "ends tomorrow" one.
        long exp = System.currentTimeMillis() / 1000 + 2;
        ExpiryCheck.check(exp, null);
        assertEquals("ينتهي الاشتراك غداً", title());
        Thread.sleep(2500);
        ExpiryCheck.check(exp, null);
        assertEquals("الاشتراك انتهى", title());
    }

    private static String title() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : Shadows.shadowOf(d).getTitle().toString();
    }
}
