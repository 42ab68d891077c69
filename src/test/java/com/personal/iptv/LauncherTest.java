/*
 * Drives LauncherActivity under Robolectric after Accounts.xtream has run against the application
 * before each test. Each test builds the activity through launch() and then acts through key() or
 * through clicks. key() sends a down and an up event, and both helpers idle the main looper so
 * posted work runs before views are read. next() reads back the screen each action opened and
 * fails the test when nothing was started. The class-wide qualifiers give a 960x540 dp landscape
 * television, and one test overrides them with a tall portrait size.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/* The launcher, signed in to the IPTV stand-in: the ring of sections, its shortcuts, continue watching, the
   counts from the catalogue preload, the clock or greeting and the double Back. A wide TV screen unless said. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class LauncherTest {
    /**
     * Robolectric's application for the running test, shared by the progress store and by
     * LauncherSummary.count.
     */
    private Application app;

    @Before
    public void start() throws Exception {
        // Runs before every test, so each launcher starts from the account that Accounts.xtream
        // sets up rather than from the sign-in screen.
        app = RuntimeEnvironment.getApplication();
        Accounts.xtream(app);
    }

    private LauncherActivity launch() {
        // setup() runs create, start, postCreate, resume and visible in turn. The 100 ms idle then
        // lets posted layout and ring work run before any assertion reads a view.
        LauncherActivity a = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        idle(100);
        return a;
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then, delayed
        // posts included, not only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void key(LauncherActivity a, int code) {
        // Both halves of the press are sent, so the activity sees a complete key press whether it
        // acts on key down or key up. The 500 ms idle gives delayed reactions time to run.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(500);
    }

    private Intent next(LauncherActivity a) {
        // getNextStartedActivity pops the oldest recorded intent, so repeated next() calls walk
        // the opened screens in the order they were started.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("no screen opened", i);
        return i;
    }

    @Test
    public void dpadTurnsTheRingAndOkOpensTheSectionInHome() {
        // Out of touch mode, D-pad keys move focus and turn the ring; the headline starts on the
        // first section's label.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        LauncherActivity a = launch();
        TextView headline = a.findViewById(R.id.launcher_headline);
        assertEquals(I18n.t("القنوات"), headline.getText().toString());
        // Arabic runs right to left: Left moves on to the next card.
        key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(I18n.t("الأفلام"), headline.getText().toString());
        // OK on the turned ring opens HomeActivity with the section's enum name, MOVIES, and a
        // flag that marks the launcher as the caller.
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Intent home = next(a);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("MOVIES", home.getStringExtra("launcher_section"));
        assertTrue(home.getBooleanExtra("launcher_from", false));
    }

    @Test
    public void shortcutsOpenSearchAccountAndSettings() {
        LauncherActivity a = launch();
        // Each click records one intent, and next() pops them in turn, so the checks read the
        // search, account and settings intents in that order. Search goes to the HOME section with
        // a focus flag.
        a.findViewById(R.id.launcher_search).performClick();
        Intent search = next(a);
        assertEquals("HOME", search.getStringExtra("launcher_section"));
        assertTrue(search.getBooleanExtra("launcher_focus_search", false));
        a.findViewById(R.id.launcher_account).performClick();
        assertTrue(next(a).getBooleanExtra("launcher_open_profile", false));
        a.findViewById(R.id.launcher_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void continueWatchingShowsTheLastItemAndOpensDetails() {
        Models.MediaEntry film = new Models.MediaEntry(7, "Desert Road", "mp4", "movie", "7.1", "",
                StandIns.IPTV + "/images/7.png");
        // The saved progress is 30 of 120 minutes, so the bar must read 30*60000 / (120*60000) =
        // 25 percent.
        new WatchProgressStore(app).update("movie:7", 30 * 60_000L, 120 * 60_000L, film, 0);
        LauncherActivity a = launch();
        View row = a.findViewById(R.id.launcher_bottom);
        // Once a saved progress exists, the bottom row must be visible and titled with that
        // entry's name.
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("Desert Road", ((TextView) a.findViewById(R.id.launcher_continue_title)).getText().toString());
        assertEquals(25, ((android.widget.ProgressBar) a.findViewById(R.id.launcher_continue_progress)).getProgress());
        a.findViewById(R.id.launcher_continue).performClick();
        assertEquals(DetailsActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void cardCountsComeFromTheCataloguePreload() throws Exception {
        // A load that an earlier test left in flight lost its main-thread callback with that test's looper.
        java.lang.reflect.Field inFlight = HomeShelves.class.getDeclaredField("waiting");
        // The static waiting field is cleared by reflection and the catalogue emptied, so this
        // launcher starts a fresh preload instead of waiting on a load whose callback will never
        // come.
        inFlight.setAccessible(true);
        inFlight.set(null, null);
        HomeShelves.clearCatalog();
        LauncherActivity a = launch();
        // count() stays below zero until the preload has produced a number. The loop polls up to
        // 150 times, each idling 200 ms of looper time and sleeping 100 ms of real time for
        // background threads, so at most about 15 s of wall clock.
        for (int i = 0; i < 150 && LauncherSummary.count(app, Models.Section.MOVIES) < 0; i++) {
            idle(200);
            Thread.sleep(100);
        }
        int movies = LauncherSummary.count(app, Models.Section.MOVIES);
        assertTrue("movies " + movies, movies > 0);
        idle(500);
        // After one more idle, some TextView on the ring must hold the same movie count followed
        // by a plus sign and the film label.
        assertTrue(texts(a.findViewById(R.id.launcher_ring)).contains(movies + "+ فيلم"));
    }

    @Test
    public void wideShowsTheClockAndDoubleBackExits() {
        LauncherActivity a = launch();
        TextView clock = a.findViewById(R.id.launcher_clock);
        assertEquals(View.VISIBLE, clock.getVisibility());
        // The clock text must end in two digits, a colon and two digits, and the greeting must be
        // hidden on the wide layout.
        assertTrue(clock.getText().toString().matches(".*\\d{2}:\\d{2}"));
        assertEquals(View.GONE, a.findViewById(R.id.launcher_greeting).getVisibility());

        // The first Back only raises the exit toast and leaves the activity running. The second
        // Back, 500 ms of looper time later, finishes it.
        key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.isFinishing());
        assertEquals(I18n.t("اضغط رجوع مرة أخرى للخروج"), ShadowToast.getTextOfLatestToast());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-port")
    public void tallShowsTheGreetingAndTabs() {
        LauncherActivity a = launch();
        assertEquals(View.VISIBLE, a.findViewById(R.id.launcher_greeting).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.launcher_clock).getVisibility());
        // Mirrors the greeting rule: hours 5 to 16 expect the morning line and every other hour
        // the evening one, so at 17:00 the evening line is expected.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(I18n.t(hour >= 5 && hour < 17 ? "صباح الخير" : "مساء الخير"),
                ((TextView) a.findViewById(R.id.launcher_greeting_line)).getText().toString());
        // The portrait layout must show a tab bar with exactly five children.
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.launcher_tabs)).getChildCount());
    }

    private static String texts(View v) {
        // Collects every TextView's text depth first, one per line, so contains() also finds text
        // on nested cards.
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
