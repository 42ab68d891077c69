/*
 * Each test signs in an Xtream account and builds SettingsActivity with Robolectric on a paused
 * main looper. It then clicks switches, radio buttons and rows by id and reads the result back
 * through the classes the rest of the app reads (AppSettings, Saver, Motion, Kids, PrayerSettings
 * and others). Dialogs are taken as the latest shown and their buttons pressed, with looper time
 * after each press. A screen that a click opens is checked through the next started intent.
 * Recursive helpers at the end search a view tree for an edit box, a plain image, a content
 * description, or all visible texts.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/* The settings screen, signed in to the IPTV stand-in: each control is stored where the rest of the app reads it,
   and the dialogs it opens (profiles, history, notices, prayer city, phone remote, about) do their work. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private SessionStore session;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test starts from this session; the about test swaps it for another account.
        session = Accounts.xtream(app);
    }

    /**
     * Builds the activity through its full start-up, then gives the looper 100 ms so posted work
     * runs. Each call makes a new instance, which reads the stored settings afresh.
     */
    private SettingsActivity open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle(100);
        return a;
    }

    /**
     * Moves the paused main looper's clock forward and runs every task that falls due in that
     * span.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A real click, so the control's own listeners run, as they would for a user.
     */
    private static void flip(SettingsActivity a, int id) {
        ((CompoundButton) a.findViewById(id)).performClick();
    }

    /**
     * After the click the looper gets 50 ms before the caller reads the result back.
     */
    private static void pick(SettingsActivity a, int id) {
        ((RadioButton) a.findViewById(id)).performClick();
        idle(50);
    }

    /** Dialog buttons answer through the main looper. */
    private static void press(AlertDialog d, int which) {
        // The 50 ms of looper time after the click lets the button's answer run before the caller
        // checks it.
        d.getButton(which).performClick();
        idle(50);
    }

    /**
     * Always the most recent dialog, so a dialog opened from another dialog replaces it here; if
     * none was shown, the test fails with "no dialog".
     */
    private static AlertDialog dialog() {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return d;
    }

    @Test
    public void playbackAndDeviceSettingsAreStoredForThePlayer() {
        // With the leanback feature declared, the screen takes the TV layout checked below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        SettingsActivity a = open();
        AppSettings s = new AppSettings(app);
        // The starting values are read first and each check expects the opposite, so the test
        // holds whatever the defaults are.
        boolean pip = s.pictureInPicture(), resume = s.resumePlayback(), retry = s.autoRetry(), ratings = s.showRatings();
        flip(a, R.id.setting_pip);
        flip(a, R.id.setting_resume);
        flip(a, R.id.setting_retry);
        flip(a, R.id.setting_ratings);
        pick(a, R.id.buffer_stable);
        // A new AppSettings reads back what the clicks stored.
        s = new AppSettings(app);
        assertEquals(!pip, s.pictureInPicture());
        assertEquals(!resume, s.resumePlayback());
        assertEquals(!retry, s.autoRetry());
        assertEquals(!ratings, s.showRatings());
        assertEquals("stable", s.bufferProfile());

        // A TV shows frame-rate matching and hides the touch gestures.
        assertEquals(View.VISIBLE, a.findViewById(R.id.setting_afr).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.setting_gestures).getVisibility());
        // Read before flipping, for the same reason as above.
        boolean afr = AppSettings.afrEnabled(app), haptics = AppSettings.hapticsEnabled(app);
        flip(a, R.id.setting_afr);
        flip(a, R.id.setting_haptics);
        assertEquals(!afr, AppSettings.afrEnabled(app));
        assertEquals(!haptics, AppSettings.hapticsEnabled(app));

        pick(a, R.id.saver_10);
        // The 10-minute choice stores 10 for the screen saver.
        assertEquals(10, Saver.minutes(app));
        pick(a, R.id.start_launcher);
        assertEquals(Models.Section.LAUNCHER, new AppSettings(app).startSection());
    }

    @Test
    public void sizeSeniorModeAndEffects() {
        SettingsActivity a = open();
        pick(a, R.id.ui_l);
        // The large size stores a user multiplier of 1.15.
        assertEquals(1.15f, UiScale.userMult(app), 0.001f);
        a = open();
        pick(a, R.id.fx_lite);
        assertEquals("lite", Motion.pref(app));
        assertEquals(Motion.Level.LITE, Motion.level(app));
        // Turning senior mode on finishes this screen and starts SettingsActivity again.
        flip(a, R.id.setting_senior);
        assertTrue(AppSettings.seniorMode(app));
        assertTrue(a.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void languageAndMergeSwitches() {
        SettingsActivity a = open();
        // mergeVersion is static; switching merge off must raise it by exactly one, so 4 would
        // become 5.
        int version = AppSettings.mergeVersion;
        pick(a, R.id.merge_off);
        assertFalse(new AppSettings(app).merge());
        assertEquals(version + 1, AppSettings.mergeVersion);
        // Compared through I18n.t, so the check holds in either language.
        assertEquals(I18n.t("تم إيقاف الدمج"), ShadowToast.getTextOfLatestToast());

        // English restarts the app with FLAG_ACTIVITY_CLEAR_TASK. The reopened screen has English
        // checked, and translations take effect.
        pick(a, R.id.lang_en);
        assertTrue(I18n.en());
        assertTrue(a.isFinishing());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        a = open();
        assertEquals("Prayer times", I18n.t("مواقيت الصلاة"));
        assertTrue(((RadioButton) a.findViewById(R.id.lang_en)).isChecked());
    }

    @Test
    public void kidsLimitNeedsThePin() {
        ParentalStore parental = new ParentalStore(app);
        // With a PIN set and the lock on, choosing a kids limit asks for the PIN.
        parental.setPin("4321");
        parental.lock();
        SettingsActivity a = open();
        pick(a, R.id.kids_limit_60);
        AlertDialog pin = dialog();
        // The first EditText in the dialog's view tree is the PIN box.
        edit(pin.getWindow().getDecorView()).setText("1111");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        idle(50);
        // A wrong PIN stores nothing (the limit stays 0) and moves the choice back to the 0
        // button.
        assertEquals(0, Kids.dailyLimitMinutes(app));
        assertTrue(((RadioButton) a.findViewById(R.id.kids_limit_0)).isChecked());

        pick(a, R.id.kids_limit_60);
        pin = dialog();
        edit(pin.getWindow().getDecorView()).setText("4321");
        press(pin, DialogInterface.BUTTON_POSITIVE);
        assertEquals(60, Kids.dailyLimitMinutes(app));
    }

    @Test
    public void deletingTheActiveProfileInEnglishEndsOnLogin() {
        // Set before the screen opens, so the dialog text below is in English.
        I18n.setLang(app, "en");
        SettingsActivity a = open();
        // With one saved profile, this row asks to remove it. Confirming clears the credentials
        // and goes to LoginActivity with the task cleared.
        a.findViewById(R.id.manage_profiles).performClick();
        AlertDialog d = dialog();
        TextView message = d.findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().startsWith("Remove \""));
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(new SessionStore(app).hasCredentials());
    }

    @Test
    public void englishShowsTheTablesTextsHereAndOnTheSamsungInstallScreen() {
        I18n.setLang(app, "en");
        SettingsActivity a = open();
        String settings = texts(a.getWindow().getDecorView());
        // texts() ends every label with a newline, so this matches a whole label rather than part
        // of one.
        assertTrue(settings, settings.contains("\nStart screen\n"));
        assertFalse(settings.contains("شاشة البداية"));

        // The Samsung install row starts TizenInstallActivity, and that screen is built from the
        // intent it sent.
        a.findViewById(R.id.tizen_install_row).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        String screen = texts(Robolectric.buildActivity(TizenInstallActivity.class, open).setup().get()
                .getWindow().getDecorView());
        for (String en : new String[] {"Install Sohbatna on your Samsung TV", "same Wi-Fi, and that Developer mode is on",
                "How to enable Developer Mode on the TV:", "1) On the Apps screen, type 12345 with the remote",
                "3) Restart the TV", "Note: newer TVs", "the attempt report is sent to us automatically"}) {
            assertTrue(en, screen.contains(en));
        }
        // U+0600 to U+06FF is the Arabic block; (?s) lets the dot cross the newlines texts() adds,
        // so any Arabic character anywhere fails.
        assertFalse(screen, screen.matches("(?s).*[\\u0600-\\u06FF].*"));
    }

    @Test
    public void cacheHistoryAndProgressTools() {
        // A history entry, progress of 60 s out of 120 s, and a filled catalog give each clear
        // action something to clear.
        Models.MediaEntry channel = new Models.MediaEntry(1, "Nile One", "ts", "live", "", "");
        new HistoryStore(app).add(channel);
        new WatchProgressStore(app).update("movie:7", 60_000, 120_000,
                new Models.MediaEntry(7, "Desert Road", "mp4", "movie", "", ""), 0);
        HomeShelves.CATALOG.put(Models.Section.MOVIES, new ArrayList<>(List.of(channel)));
        SettingsActivity a = open();

        a.findViewById(R.id.clear_cache).performClick();
        assertTrue(HomeShelves.CATALOG.isEmpty());
        assertEquals(I18n.t("تم مسح الذاكرة المؤقتة"), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.clear_progress).performClick();
        assertTrue(new WatchProgressStore(app).all().isEmpty());

        // History: a tap replays the channel in the player; "clear" empties it.
        a.findViewById(R.id.watch_history).performClick();
        // Item 0 is the single history entry; tapping it starts PlayerActivity with the channel's
        // name.
        shadowOf(dialog()).clickOnItem(0);
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("Nile One", play.getStringExtra("name"));
        a.findViewById(R.id.watch_history).performClick();
        // In the history dialog, the neutral button empties the history.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new HistoryStore(app).all().isEmpty());
    }

    @Test
    public void aboutShowsTheExpiryLineAndLeadsToTheLogAndNotices() throws Exception {
        // Signs in with a different account, then starts the expiry check. The loop treats a
        // negative exp as not yet known and waits up to 50 rounds of 100 ms looper time plus a 50
        // ms sleep.
        session = Accounts.xtream(app, "soon", "soon");
        ExpiryCheck.check(null, null);
        for (int i = 0; i < 50 && ExpiryCheck.exp(app) < 0; i++) { idle(100); Thread.sleep(50); }
        SettingsActivity a = open();
        String about = ((TextView) a.findViewById(R.id.about)).getText().toString();
        // The about text begins with the expiry line, up to its first newline.
        assertEquals(ExpiryCheck.text(app), about.substring(0, about.indexOf('\n')));
        assertFalse(ExpiryCheck.text(app).isEmpty());

        ErrorLog.log("Test", "stream 42 failed");
        a.findViewById(R.id.about).performClick();
        // From the about dialog, the neutral button opens the error log and the positive button
        // the notices. Each is checked in the dialog that then becomes the latest.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("stream 42 failed"));
        a.findViewById(R.id.about).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Glide"));
    }

    @Test
    public void accentColourAndThemeMode() {
        SettingsActivity a = open();
        ViewGroup swatches = a.findViewById(R.id.appearance_swatches);
        // There is one swatch per brand name, in the same order, so child 2 selects the third
        // name.
        assertEquals(Brand.names().size(), swatches.getChildCount());
        swatches.getChildAt(2).performClick();
        assertEquals(Brand.names().get(2), Brand.current(app));
        a = open();
        // The light-theme control is found by its content description rather than an id.
        View light = find(a.getWindow().getDecorView(), "theme_light");
        light.performClick();
        assertEquals("light", AppSettings.theme(app));
    }

    @Test
    public void prayerTimesCityAndAdhanPreview() {
        // Every media source reports 180,000 ms, so the adhan preview has a file to play.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        SettingsActivity a = open();
        PrayerSettings cfg = new PrayerSettings(app);
        flip(a, R.id.setting_prayer_on);
        assertTrue(cfg.on());
        a.findViewById(R.id.prayer_city).performClick();
        AlertDialog cities = dialog();
        // The city dialog lists every city from Prayer.cities.
        assertEquals(Prayer.cities(app).size(), cities.getListView().getCount());
        shadowOf(cities).clickOnItem(0);
        assertEquals(Prayer.cities(app).get(0).en, cfg.cityName());
        String city = ((TextView) a.findViewById(R.id.prayer_city)).getText().toString();
        // The row shows the city's Arabic name and the label for maghrib.
        assertTrue(city, city.contains(Prayer.cities(app).get(0).ar) && city.contains(PrayerAlerts.label("maghrib")));

        pick(a, R.id.adhan_voice);
        assertEquals("voice", cfg.adhan());
        assertTrue(PrayerAlerts.playing());
        // After 8.5 s of looper time the preview has stopped, long before the 180 s file would
        // end.
        idle(8_500);
        assertFalse(PrayerAlerts.playing());
        boolean pause = cfg.pauseVod();
        flip(a, R.id.setting_prayer_pause);
        assertEquals(!pause, cfg.pauseVod());
    }

    @Test
    public void phoneRemotePairingShowsTheCodeAndQr() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.phone_remote).performClick();
        AlertDialog d = dialog();
        View root = d.getWindow().getDecorView();
        ImageView qr = null;
        // Pairing finishes in the background; up to 100 rounds wait for a plain ImageView in the
        // dialog to become visible.
        for (int i = 0; i < 100 && (qr == null || qr.getVisibility() != View.VISIBLE); i++) {
            idle(100);
            Thread.sleep(50);
            qr = findImage(root);
        }
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
        // One line of the dialog consists of four or more word characters on its own: the pairing
        // code.
        assertTrue(texts(root).matches("(?s).*\\n\\w{4,}\\n.*"));
        // The neutral button closes the dialog.
        press(d, DialogInterface.BUTTON_NEUTRAL);
    }

    /**
     * Depth-first search for the first view whose content description equals the text; a null
     * description counts as empty.
     */
    private static View find(View v, String description) {
        if (description.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), description);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Depth-first search; returns the first EditText found, or null.
     */
    private static EditText edit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText f = edit(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    private static ImageView findImage(View v) {
        // An exact class match, so ImageView subclasses are passed over.
        if (v.getClass() == ImageView.class) return (ImageView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView f = findImage(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Joins the text of each visible TextView, each followed by a newline, in tree order; hidden
     * text views are left out, but their children are still searched.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
