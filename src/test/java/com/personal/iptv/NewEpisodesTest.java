package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/* Issue 8: new-episode detection on the IPTV stand-in, whose series gains an episode between two checks. */
@RunWith(RobolectricTestRunner.class)
public class NewEpisodesTest {
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    @After public void withdraw() throws Exception { Net.request(StandIns.IPTV + "/stand-in/episode/withdraw", "{}"); }

    @Test public void aSeriesThatGainsAnEpisodeShowsOneNew() throws Exception {
        H5.signIn();
        Models.MediaEntry house = H5.find(H5.media(Models.Section.SERIES, ""), 301);
        new FavoriteStore(H5.app()).toggle(house);
        // the app's start scheduled the first check 20 s on: it records the four episodes as the baseline
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
        H5.until(() -> H5.app().getSharedPreferences("iptv_new_eps", 0).getString("epSeen", "").contains("\"301\":4"));
        assertTrue(NewEpisodes.items(H5.app()).isEmpty());

        Net.request(StandIns.IPTV + "/stand-in/episode/publish", "{\"series_id\":301}");
        NewEpisodes.check();
        H5.until(() -> !NewEpisodes.items(H5.app()).isEmpty());
        List<Models.MediaEntry> fresh = NewEpisodes.items(H5.app());
        assertEquals(301, fresh.get(0).id);
        assertEquals(NewEpisodes.badge(1), fresh.get(0).badge);
        assertTrue(fresh.get(0).badge.startsWith("+1 "));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("بيت الجد"));
        // opening the series clears its badge
        NewEpisodes.seen(H5.app(), 301);
        assertTrue(NewEpisodes.items(H5.app()).isEmpty());
    }
}
