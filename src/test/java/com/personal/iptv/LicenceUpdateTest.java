/*
 * Exercises the licence gate and the in-app updater under Robolectric, against servers that
 * StandIns starts once for the class. Releases are published and withdrawn through Net.request
 * calls to update endpoints under Net.FEED. Published releases and Update.locked are static state,
 * so both are reset before and after each test to keep them from leaking into later tests. Each
 * test starts from a set-up SettingsActivity on a signed-in account. Network answers arrive on
 * other threads, so await() polls a condition while pumping the main looper, and shows(),
 * dialogShowing() and find() search the view trees of shown dialogs.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/* Licence against the always-refusing licence stand-in, and Update/UpdateInstaller against the update
 * stand-in (app.example), from Home, Settings and the Player. */
@RunWith(RobolectricTestRunner.class)
public class LicenceUpdateTest {
    private SettingsActivity activity;
    /**
     * Kept so tests can pause and resume Settings, which is when the installer runs again after
     * the permission changes.
     */
    private org.robolectric.android.controller.ActivityController<SettingsActivity> settings;

    @BeforeClass
    public static void stubs() throws Exception {
        StandIns.start();
    }

    @Before
    public void open() throws Exception {
        // Withdrawing first means a check finds no release unless the test publishes one.
        Net.request(Net.FEED + "update/withdraw", "{}");
        Update.locked = false;
        Accounts.xtream(RuntimeEnvironment.getApplication());
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = settings.get();
    }

    @After
    public void closeDialogs() throws Exception {
        // Dismisses every dialog that was shown so none is left open when the test ends.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // Later tests' screens must not find these releases, nor a locked Player.
        Net.request(Net.FEED + "update/withdraw", "{}");
        Update.locked = false;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Gives the condition 20 s of wall-clock time. Each round sleeps 30 ms for background
        // threads and then runs whatever they posted to the main looper, so state set from a
        // network callback becomes visible.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean shows(View v, String text) {
        // Matches a substring anywhere in the tree, depth first, so a status line with extra text
        // around it still counts.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static Dialog dialogShowing(String text) {
        // Every shown dialog is checked and later matches overwrite earlier ones, so when several
        // showing dialogs contain the text, the one shown last is returned.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && shows(d.getWindow().getDecorView(), text)) found = d;
        return found;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Returns the first view of the type in depth-first order, or null when there is none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    private static void publish(int code, boolean force) throws Exception {
        // The version name follows the code: 72 gives 8.0.4 and 73 gives 8.0.5, which is how the
        // tests find a release's dialog by its name.
        Net.request(Net.FEED + "update/publish", "{\"versionCode\":" + code + ",\"versionName\":\"8.0." + (code - 68)
                + "\",\"force\":" + force + "}");
    }

    @Test
    public void homeShowsTheLicenceScreenAndACodeGetsTheServersReason() throws Exception {
        // The app's start already asked the licence server.
        await("check at start", () -> activity.getSharedPreferences("hooksha_licence", 0).getLong("checked", 0) > 0);
        // Settings' licence line must end with the not-activated status.
        assertTrue(((TextView) activity.findViewById(R.id.licence)).getText().toString().endsWith("— غير مفعّل"));
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Building Home must bring up the licence dialog, found by a word in its text, while
        // Licence.blocked holds.
        await("licence screen", () -> dialogShowing("الاشتراك") != null);
        android.app.AlertDialog d = (android.app.AlertDialog) dialogShowing("الاشتراك");
        assertTrue(Licence.blocked(activity));
        View root = d.getWindow().getDecorView();
        assertTrue(shows(root, "غير مفعّل"));
        // The typed code is refused, and the dialog must show the line that LoginErrors gives for
        // bad_code while the licence stays blocked.
        find(root, EditText.class).setText("abcd-efgh-jklm");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String reason = LoginErrors.forLicenseKey("bad_code").line();
        await("refusal reason", () -> shows(root, reason));
        assertTrue(Licence.blocked(activity));
    }

    @Test
    public void foundUpdateDownloadsWithProgressThenInstallsOnceAllowed() throws Exception {
        // Publishes release 8.0.4 without the force flag, so the dialog offers it and the Player
        // stays unlocked.
        publish(72, false);
        activity.findViewById(R.id.check_update).performClick();
        await("update dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows(d.getWindow().getDecorView(), "8.0.4"));
        assertFalse(Update.locked);
        // The positive button starts the download; while package installs are not allowed, a
        // second dialog asks for that permission.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Not yet allowed to install packages: the app asks, and resume installs once allowed.
        await("permission dialog", () -> shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "اسمح"));
        // The first dialog's message must already end at 100%, so the download completes before
        // the permission step.
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().endsWith("100%"));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the request opens the system screen for allowing unknown app sources.
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(activity).getNextStartedActivity().getAction());
        // A resume while installs are still disallowed must start nothing. Once Robolectric's
        // package manager allows installs, the next resume must open the viewer intent for the
        // downloaded APK.
        settings.pause().resume();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        settings.pause().resume();
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The APK is offered through a content URI under the updates authority and is stored at
        // updates/update.apk in the cache directory.
        assertEquals("content://com.personal.iptv.updates/updates/update.apk", i.getData().toString());
        try (InputStream in = new java.io.FileInputStream(new java.io.File(activity.getCacheDir(), "updates/update.apk"))) {
            // The file must start with PK, the zip signature every APK carries.
            assertEquals('P', in.read());
            assertEquals('K', in.read());
        }
    }

    @Test
    public void failedDownloadSaysSoAndCanBeRetried() throws Exception {
        publish(72, false);
        activity.findViewById(R.id.check_update).performClick();
        await("update dialog", () -> dialogShowing("8.0.4") != null);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialogShowing("8.0.4");
        // Withdrawing after the dialog shows makes the download get HTTP 404. The dialog must
        // report that, and its button must stay enabled for another try.
        Net.request(Net.FEED + "update/withdraw", "{}");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("failure", () -> shows(d.getWindow().getDecorView(), "فشل التنزيل: HTTP 404"));
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // No installer intent may be started after the failed download.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noUpdateSaysUpToDate() throws Exception {
        activity.findViewById(R.id.check_update).performClick();
        // With nothing published, the check ends in a toast naming the current version.
        // String.valueOf turns a missing toast into the text null instead of throwing.
        await("up-to-date toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("لديك آخر إصدار 8.0.3"));
    }

    @Test
    public void forcedUpdateLocksThePlayer() throws Exception {
        // Two releases are published: 72 forced and 73 not. The test expects the dialog to name
        // 8.0.5 and Update.locked to be set, even though only release 72 carries the force flag.
        publish(72, true);
        publish(73, false);
        Robolectric.buildActivity(HomeActivity.class).setup();
        await("forced update", () -> Update.locked);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) dialogShowing("8.0.5");
        // The forced dialog's negative button must carry the exit label.
        assertEquals("خروج", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // A Player created while the lock is set must finish during onCreate.
        org.robolectric.android.controller.ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class).create();
        assertTrue(player.get().isFinishing());
        player.destroy();  // as the system does after finish() in onCreate, so no later night-mode switch recreates it
    }
}
