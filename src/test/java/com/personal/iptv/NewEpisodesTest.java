package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/* Issue 8: new-episode detection on the IPTV stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NewEpisodesTest {
    @BeforeClass public static void standIns() throws Exception { StandIns.start(); }

    @Test public void aSeriesWithMoreEpisodesThanItsBaselineShowsNew() throws Exception {
        H5.signIn();
        Models.MediaEntry house = H5.find(H5.media(Models.Section.SERIES, ""), 301);
        new FavoriteStore(H5.app()).toggle(house);
        // the stored count is one short of the four episodes the stand-in lists now
        H5.app().getSharedPreferences("iptv_new_eps", 0).edit().putString("epSeen", "{\"301\":3}").commit();
        NewEpisodes.init(H5.app());
        ShadowLooper.idleMainLooper(21, java.util.concurrent.TimeUnit.SECONDS);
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
