package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Licence against the always-refusing licence stand-in, and Update/UpdateInstaller against the update
 * stand-in (app.example). Application.class stands in for SohbatnaApp until the start compiles. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenceUpdateTest {
    private AppCompatActivity activity;

    @BeforeClass
    public static void stubs() throws Exception {
        StandIns.start();
    }

    @Before
    public void open() throws Exception {
        Net.request(Net.FEED + "update/withdraw", "{}");
        Update.locked = false;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void closeDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static void publish(int code, boolean force) throws Exception {
        Net.request(Net.FEED + "update/publish", "{\"versionCode\":" + code + ",\"versionName\":\"8.0." + (code - 68)
                + "\",\"force\":" + force + "}");
    }

    @Test
    public void refusedLicenceShowsTheScreenAndACodeGetsTheServersReason() throws Exception {
        boolean[] checked = {false};
        Licence.check(activity, () -> checked[0] = true);
        await("licence check", () -> checked[0]);
        assertTrue(Licence.blocked(activity));
        assertEquals("غير مفعّل", Licence.line(activity));
        assertTrue(Licence.gate(activity));
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        View root = d.getWindow().getDecorView();
        find(root, EditText.class).setText("abcd-efgh-jklm");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String reason = LoginErrors.forLicenseKey("bad_code").line();
        await("refusal reason", () -> shows(root, reason));
        assertTrue(Licence.blocked(activity));
        // Closing while blocked leaves the app.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void foundUpdateDownloadsWithProgressThenInstallsOnceAllowed() throws Exception {
        publish(72, false);
        Update.checkNow(activity);
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(d.getWindow().getDecorView(), "8.0.4"));
        assertFalse(Update.locked);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not yet allowed to install packages: the app asks, and resume installs once allowed.
        await("permission dialog", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "اسمح"));
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().endsWith("100%"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        UpdateInstaller.resume(activity);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateInstaller.resume(activity);
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertEquals("content://com.personal.iptv.updates/updates/update.apk", i.getData().toString());
        try (InputStream in = new java.io.FileInputStream(new java.io.File(activity.getCacheDir(), "updates/update.apk"))) {
            assertEquals('P', in.read());
            assertEquals('K', in.read());
        }
    }

    @Test
    public void noUpdateSaysUpToDate() throws Exception {
        Update.checkNow(activity);
        await("up-to-date toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("لديك آخر إصدار 8.0.3"));
    }

    @Test
    public void forcedUpdateLocksThePlayer() throws Exception {
        publish(72, true);
        publish(73, false);
        Update.check(activity);
        await("forced update", () -> Update.locked);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(d.getWindow().getDecorView(), "8.0.5"));
        assertEquals("خروج", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }
}
