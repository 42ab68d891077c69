/*
 * Checks that NewEpisodes records a favourite series' episode count as a baseline and flags the
 * series when the count grows. It then checks that HomeActivity lists the flagged series on a
 * shelf until DetailsActivity has been opened for it. The test drives Robolectric's main looper
 * and waits with H5.until, because the server at StandIns.IPTV answers on other threads.
 * Server-side changes are undone after each test.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/* New-episode detection on the IPTV stand-in, whose series gains an episode between two checks, and Home's
   new-episodes shelf, which shows the series until it is opened. */
@RunWith(RobolectricTestRunner.class)
public class NewEpisodesTest {
    /**
     * The server at StandIns.IPTV is started once for the class, not once per test.
     */
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /**
     * This asks the server to withdraw any episode a test published, so a later test sees the
     * series with its starting episode count.
     */
    @After public void withdraw() throws Exception { Net.request(StandIns.IPTV + "/stand-in/episode/withdraw", "{}"); }

    @Test public void aSeriesThatGainsAnEpisodeShowsOneNew() throws Exception {
        H5.signIn();
        Models.MediaEntry house = H5.find(H5.media(Models.Section.SERIES, ""), 301);
        new FavoriteStore(H5.app()).toggle(house);
        // the app's start scheduled the first check 20 s on: it records the four episodes as the baseline
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
        // epSeen in the iptv_new_eps preferences holds series id to episode count; "301":4 means
        // the baseline recorded four episodes.
        H5.until(() -> H5.app().getSharedPreferences("iptv_new_eps", 0).getString("epSeen", "").contains("\"301\":4"));
        // A first sighting only sets the baseline, so nothing counts as new yet.
        assertTrue(NewEpisodes.items(H5.app()).isEmpty());

        Net.request(StandIns.IPTV + "/stand-in/episode/publish", "{\"series_id\":301}");
        // The check is called directly instead of waiting for the next scheduled run.
        NewEpisodes.check();
        H5.until(() -> !NewEpisodes.items(H5.app()).isEmpty());
        List<Models.MediaEntry> fresh = NewEpisodes.items(H5.app());
        assertEquals(301, fresh.get(0).id);
        // The badge carries the number of new episodes; badge(1) is the text for one episode, and
        // it starts with "+1 ".
        assertEquals(NewEpisodes.badge(1), fresh.get(0).badge);
        assertTrue(fresh.get(0).badge.startsWith("+1 "));
        // The toast names the series whose episode count grew.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("بيت الجد"));

        // Home shows the series on its new-episodes shelf with the badge; opening its details clears it
        Intent i = new Intent(H5.app(), HomeActivity.class).putExtra(HomeActivity.EXTRA_SECTION, "HOME");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, i).setup();
        H5.until(() -> shelf(home.get(), "حلقات جديدة") != null);
        RecyclerView row = shelf(home.get(), "حلقات جديدة");
        // The row gets children only once it has been measured and laid out; 2000 × 600 px leaves
        // room for at least the first card.
        row.measure(0, 0);
        row.layout(0, 0, 2000, 600);
        View card = row.getChildAt(0);
        String shown = texts(card);
        assertTrue(shown, shown.contains("بيت الجد") && shown.contains(NewEpisodes.badge(1)));
        card.performClick();
        // The click does not open Details by itself; the shadow captures the intent, and the test
        // builds the activity from it.
        Intent details = Shadows.shadowOf(home.get()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // Home is paused while Details runs its whole lifecycle, then resumed so that it rebuilds
        // its shelves without the cleared series.
        home.pause();
        Robolectric.buildActivity(DetailsActivity.class, details).setup().pause().stop().destroy();
        home.resume();
        H5.until(() -> shelf(home.get(), "حلقات جديدة") == null);
        assertTrue(NewEpisodes.items(H5.app()).isEmpty());
    }

    /**
     * Joins the text of every TextView under v in depth-first order, each followed by "|", so one
     * contains() check can cover a whole card.
     */
    private static String texts(View v) {
        StringBuilder out = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The row of cards under the Home shelf with this title, or null. */
    private static RecyclerView shelf(HomeActivity home, String title) {
        ViewGroup shelves = home.findViewById(R.id.home_shelves);
        // Stopping at count − 1 keeps i + 1 in range, since each shelf title is followed directly
        // by its row.
        for (int i = 0; i + 1 < shelves.getChildCount(); i++) {
            View v = shelves.getChildAt(i);
            // The view after a matching title is cast to RecyclerView, so the layout is expected
            // to put the row right after its title.
            if (v instanceof TextView && title.contentEquals(((TextView) v).getText())) return (RecyclerView) shelves.getChildAt(i + 1);
        }
        return null;
    }
}
