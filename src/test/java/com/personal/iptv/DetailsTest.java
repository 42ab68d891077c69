/*
 * Drives DetailsActivity and SeriesActivity through Robolectric against the servers that
 * StandIns.start() brings up once for the class, loading entries with H5.media the way Home does.
 * Each test signs in first and then opens a screen through open(), which waits until the loader is
 * hidden so that assertions see the bound details. Watch progress, favourites and the HomeShelves
 * catalog are seeded before a screen is built, because the screen reads them while binding. Button
 * targets are checked by taking started intents from the activity's shadow. The last test checks
 * that MultiScreenActivity closes itself once Licence reports the app blocked.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/* The details screen of a movie and of a series, its buttons, and the episode list, opened with the
   entries Home lists, against the IPTV and meta stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * Runs once before any test, since every test reaches StandIns.IPTV through XtreamClient or
     * through the activities.
     */
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    /**
     * Uses the same intent DetailsActivity.intentFor gives callers, and setup() takes the activity
     * through create, start and resume.
     */
    private static DetailsActivity open(Models.MediaEntry e) {
        DetailsActivity a = Robolectric.buildActivity(DetailsActivity.class, DetailsActivity.intentFor(H5.app(), e)).setup().get();
        // Polls until details_loader is no longer VISIBLE, so callers get a screen whose
        // background load has been applied rather than its loading state.
        H5.until(() -> !H5.shown(a.getWindow().getDecorView(), R.id.details_loader));
        return a;
    }

    @Test public void movieShowsPlotChipsResumeSimilarAndTrailer() throws Exception {
        H5.signIn();
        List<Models.MediaEntry> movies = H5.media(Models.Section.MOVIES, "");
        Models.MediaEntry harbour = H5.find(movies, 202);
        // Progress is stored under harbour.key() before the screen opens, so binding can show it.
        // A position of 83000 ms is 1 min 23 s, which is why the resume hint must end in 01:23.
        new WatchProgressStore(H5.app()).putRaw(harbour.key(), new JSONObject().put("position", 83000).put("duration", 5700000));
        List<Models.MediaEntry> catalog = new ArrayList<>(movies);
        catalog.add(new Models.MediaEntry(203, "Harbour Lights", "mp4", "movie", "6", "", "", false, 0, "", "11"));
        // The movies catalog in HomeShelves now holds an extra entry, id 203 in category 11,
        // before the screen opens; the similar row is later asserted to hold exactly one item.
        HomeShelves.CATALOG.put(Models.Section.MOVIES, catalog);

        DetailsActivity a = open(harbour);
        assertEquals("A lighthouse keeper finds a letter from 1952.", H5.text(a.getWindow().getDecorView(), R.id.plot));
        LinearLayout chips = a.findViewById(R.id.meta_chips);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) labels.add(((TextView) chips.getChildAt(i)).getText().toString());
        // Four chips in all: three labels are checked by value, and the fourth is only counted.
        assertEquals(4, labels.size());
        assertTrue(labels.toString(), labels.contains("2024") && labels.contains("★ 6.8") && labels.contains("Mystery"));
        assertTrue(((TextView) a.findViewById(R.id.resume_hint)).getText().toString().endsWith("01:23"));
        RecyclerView similar = a.findViewById(R.id.similar);
        // isShown also needs every ancestor to be visible, so the plain VISIBLE check covers a
        // window that is not fully attached.
        assertTrue(similar.isShown() || similar.getVisibility() == android.view.View.VISIBLE);
        assertEquals(1, similar.getAdapter().getItemCount());

        // the meta stand-in knows this title and gives a trailer
        H5.until(() -> H5.shown(a.getWindow().getDecorView(), R.id.trailer));
        // Checked only after the wait above, so the text from the meta lookup is in place.
        assertTrue(H5.text(a.getWindow().getDecorView(), R.id.meta_source).contains("Meta stand-in"));
        a.findViewById(R.id.trailer).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so the play click
        // below reads its own intent and not the trailer's.
        Intent yt = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=qh2024trail", yt.getDataString());

        a.findViewById(R.id.play).performClick();
        Intent play = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The URL is the server base, the movie path, the username and password (both demo) and id
        // 202.
        assertEquals(StandIns.IPTV + "/movie/demo/demo/202.mp4", play.getStringExtra("url"));
        // The key is "movie:" plus the id, the same form as "episode:3012" used for episodes
        // below.
        assertEquals("movie:202", play.getStringExtra("content_key"));
    }

    @Test public void metaWithoutTrailerKeepsTheProviderTextAndNoTrailer() {
        H5.signIn();
        DetailsActivity a = open(H5.find(H5.media(Models.Section.MOVIES, ""), 201));
        // Waits on meta_source rather than on the trailer, because for entry 201 the trailer must
        // stay hidden and the provider's plot must remain.
        H5.until(() -> H5.shown(a.getWindow().getDecorView(), R.id.meta_source));
        assertEquals("عائلة تسافر عبر الصحراء بحثاً عن بيت قديم.", H5.text(a.getWindow().getDecorView(), R.id.plot));
        assertFalse(H5.shown(a.getWindow().getDecorView(), R.id.trailer));
    }

    @Test public void favouriteAndWatchLaterToggle() {
        H5.signIn();
        Models.MediaEntry harbour = H5.find(H5.media(Models.Section.MOVIES, ""), 202);
        // Each click flips membership, so two clicks bring a store back to where it began. A fresh
        // FavoriteStore or WatchLaterStore reads what the click saved.
        DetailsActivity a = open(harbour);
        a.findViewById(R.id.favorite).performClick();
        assertTrue(new FavoriteStore(a).contains(harbour));
        a.findViewById(R.id.favorite).performClick();
        assertFalse(new FavoriteStore(a).contains(harbour));
        a.findViewById(R.id.later).performClick();
        assertTrue(new WatchLaterStore(a).contains(harbour));
        // The later button's selected state follows its membership in the store.
        assertTrue(a.findViewById(R.id.later).isSelected());
        a.findViewById(R.id.later).performClick();
        assertFalse(new WatchLaterStore(a).contains(harbour));
    }

    @Test public void seriesOpensEpisodesWithSeasonsSearchAndResume() throws Exception {
        H5.signIn();
        Models.MediaEntry house = H5.find(H5.media(Models.Section.SERIES, ""), 301);
        DetailsActivity d = open(house);
        assertEquals("ثلاثة أجيال تحت سقف واحد.", H5.text(d.getWindow().getDecorView(), R.id.plot));
        // A series shows no external button, and play leads to SeriesActivity with series_id 301
        // instead of to the player.
        assertFalse(H5.shown(d.getWindow().getDecorView(), R.id.external));
        d.findViewById(R.id.play).performClick();
        Intent next = Shadows.shadowOf(d).getNextStartedActivity();
        assertEquals(SeriesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(301, next.getIntExtra("series_id", 0));

        // Progress for episode 3012 is seeded before SeriesActivity is built. 1350000 of 2700000
        // ms is half, which is why its bar later reads 50.
        new WatchProgressStore(H5.app()).putRaw("episode:3012", new JSONObject().put("position", 1350000).put("duration", 2700000));
        SeriesActivity s = Robolectric.buildActivity(SeriesActivity.class, next).setup().get();
        RecyclerView list = s.findViewById(R.id.episodes);
        // The episodes arrive from a background load, so the count of 4 across both seasons is
        // polled for rather than read at once.
        H5.until(() -> list.getAdapter().getItemCount() == 4);
        LinearLayout chips = s.findViewById(R.id.season_chips);
        assertEquals(3, chips.getChildCount());   // all, season 1, season 2
        // Chip 2 is season 2, which narrows the list to its 2 episodes. Chip 0 restores all of
        // them before the search text is applied.
        chips.getChildAt(2).performClick();
        assertEquals(2, list.getAdapter().getItemCount());
        chips.getChildAt(0).performClick();
        ((TextView) s.findViewById(R.id.search_episodes)).setText("السر");
        // The search filters as soon as the text changes, leaving one episode that matches the
        // query.
        assertEquals(1, list.getAdapter().getItemCount());
        // RecyclerView creates its row views only during layout, so measuring and laying it out at
        // 1000 by 1000 gives getChildAt(0) a row to inspect.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        android.widget.ProgressBar bar = list.getChildAt(0).findViewById(R.id.ep_progress);
        assertEquals(android.view.View.VISIBLE, bar.getVisibility());
        assertEquals(50, bar.getProgress());

        // Tapping the row starts playback of episode 3012 with type "episode" and series id 301
        // along with its URL.
        list.getChildAt(0).performClick();
        Intent play = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(StandIns.IPTV + "/series/demo/demo/3012.mp4", play.getStringExtra("url"));
        assertEquals("episode", play.getStringExtra("type"));
        assertEquals(301, play.getIntExtra("series_id", 0));
    }

    @Test public void multiScreenStaysBehindTheRefusedLicence() {
        H5.signIn();
        // Waits until Licence.blocked is true instead of assuming when the start-up check
        // finishes.
        H5.until(() -> Licence.blocked(H5.app()));   // the app's start-up check records the stand-in's refusal
        Intent in = new Intent(H5.app(), MultiScreenActivity.class).putExtra("category_id", "2");
        MultiScreenActivity m = Robolectric.buildActivity(MultiScreenActivity.class, in).setup().get();
        // isFinishing right after setup shows that the activity closed itself while being created.
        assertTrue(m.isFinishing());
    }
}
