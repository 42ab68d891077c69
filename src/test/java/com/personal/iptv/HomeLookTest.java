/*
 * Runs HomeActivity under a 960 by 540 landscape television configuration with the leanback
 * feature on and motion set to full, signed in through Accounts.xtream before each test. home()
 * builds the activity and polls, advancing the looper clock, until card() finds a focusable,
 * shown, laid-out card that is not a label. The tests check that the what's-new tour appears once
 * and is remembered through WhatsNew.seen, and that the focus ring and backdrop tint track focus
 * between a card and the search field. They also check that the screensaver overlay appears after
 * its idle minutes and is removed by a key press.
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
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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

/* The look of Home on a TV, signed in to the IPTV stand-in: the one-time "what's new" tour, the focus ring and poster
   tint that follow the focused card, and the screensaver. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class HomeLookTest {
    private Application app;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Accounts.xtream(app);
        // The leanback feature marks the device as a TV, together with the television qualifier in
        // @Config.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Motion.setPref(app, "full");
    }

    /**
     * idleFor moves the main looper's clock forward and runs delayed tasks due within ms, where a
     * plain idle runs only what is due now.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Home, once its first cards are on screen. */
    private HomeActivity home() throws Exception {
        HomeActivity h = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Up to 100 rounds, giving 20 s of looper time and 5 s of real sleep for the cards fed by
        // the network to appear.
        for (int i = 0; i < 100 && card(h.getWindow().getDecorView()) == null; i++) {
            idle(200);
            Thread.sleep(50);
        }
        assertNotNull("no cards on Home", card(h.getWindow().getDecorView()));
        return h;
    }

    @Test
    public void whatsNewShowsOnce() throws Exception {
        home();
        AlertDialog tour = tours().get(0);   // not the latest dialog: the refused licence's may open after it
        assertTrue(tour.isShowing());
        tour.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(50);
        assertFalse(tour.isShowing());
        // A second Home must open no new tour: the shown tours are still only the first one.
        assertTrue(WhatsNew.seen(app));
        home();
        assertEquals(List.of(tour), tours());
    }

    /** The dialogs shown so far that are the what's-new tour, whose negative button skips it. */
    private static List<AlertDialog> tours() {
        List<AlertDialog> out = new ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            View skip = d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE) : null;
            // A dialog counts as the tour when its negative button reads the translated skip
            // label, so the match holds in any app language.
            if (skip != null && I18n.t("تخطي").contentEquals(((TextView) skip).getText())) out.add((AlertDialog) d);
        }
        return out;
    }

    @Test
    public void focusRingFollowsTheFocusedCard() throws Exception {
        // Touch mode is off, as with a remote control, so focus can be moved onto a card.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Marks the tour as seen beforehand, so no dialog opens over Home.
        app.getSharedPreferences("app_settings", 0).edit().putString("whats_new_seen", "7.0").apply();
        HomeActivity h = home();
        ViewGroup content = h.findViewById(android.R.id.content);
        View ring = null;
        // The ring is the content child whose background is a LayerDrawable; if several match, the
        // last one wins.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i).getBackground() instanceof LayerDrawable) ring = content.getChildAt(i);
        }
        assertNotNull("no focus ring", ring);
        View card = card(content);
        assertTrue(card.requestFocus());
        // 600 ms of looper time lets the ring's move and fade-in finish.
        idle(600);
        assertEquals(1f, ring.getAlpha(), 0.01f);
        int[] at = new int[2], base = new int[2];
        card.getLocationInWindow(at);
        content.getLocationInWindow(base);
        // The ring's translation must match the card's offset within content to a fifth of the
        // card's size, e.g. 40 px for a card 200 px wide.
        assertEquals(at[0] - base[0], ring.getTranslationX(), card.getWidth() * 0.2f);
        assertEquals(at[1] - base[1], ring.getTranslationY(), card.getHeight() * 0.2f);
        // the backdrop glows in the focused poster's colour, about a third opaque
        android.graphics.drawable.Drawable bg = ((View) h.findViewById(R.id.category_pane).getParent()).getBackground();
        // The tint is layer 1 when the backdrop is a LayerDrawable, otherwise the backdrop itself.
        // Alpha 0x55 is 85 of 255, about a third.
        GradientDrawable tint = (GradientDrawable) (bg instanceof LayerDrawable ? ((LayerDrawable) bg).getDrawable(1) : bg);
        assertEquals(0x55, tint.getColors()[0] >>> 24);
        // and fades out when focus leaves the cards
        assertTrue(h.findViewById(R.id.search).requestFocus());
        idle(600);
        assertEquals(0, tint.getColors()[0] >>> 24);
    }

    @Test
    public void saverShowsClockAndArtAfterItsIdleMinutesAndWakesOnAKey() throws Exception {
        // One idle minute, so idle(61_000) below passes it by one second.
        new AppSettings(app).setSaverMinutes(1);
        // The saver's particles ask for a frame on every frame: paused, frames follow the idle clock instead of moving it.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        HomeActivity h = home();
        ViewGroup decor = (ViewGroup) h.getWindow().getDecorView();
        // The saver is added as a new child of the decor view, so the count taken before it marks
        // the index where it will sit.
        int before = decor.getChildCount();
        idle(61_000);
        assertEquals(before + 1, decor.getChildCount());
        ViewGroup saver = (ViewGroup) decor.getChildAt(before);
        // Waits for three non-empty texts: the clock first and the art's title third.
        for (int i = 0; i < 100 && texts(saver).size() < 3; i++) {
            idle(200);
            Thread.sleep(50);
        }
        List<String> shown = texts(saver);
        // \p{Nd} accepts any Unicode decimal digit, so the clock matches whichever digits the
        // locale uses.
        assertTrue(shown.toString(), shown.get(0).matches("\\p{Nd}\\p{Nd}:\\p{Nd}\\p{Nd}"));
        // the art's title is set once its image is on screen
        assertTrue(shown.toString(), shown.size() == 3 && !shown.get(2).isEmpty());
        // A full down and up pair on the D-pad wakes the saver, which leaves the decor with its
        // earlier child count.
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        h.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(before, decor.getChildCount());
    }

    /**
     * Collects the non-empty TextView texts depth-first in child order.
     */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView && ((TextView) v).length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * A card carries the hk_card tag, has no hk_label_tag, and is focusable, shown and laid out
     * with a width. The first match in depth-first order is returned, or null.
     */
    private static View card(View v) {
        if ("hk_card".equals(v.getTag(R.id.hk_card_tag)) && v.getTag(R.id.hk_label_tag) == null && v.isFocusable()
                && v.isShown() && v.getWidth() > 0) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View c = card(((ViewGroup) v).getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }
}
