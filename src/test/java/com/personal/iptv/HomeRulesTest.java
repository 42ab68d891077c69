/*
 * Checks the rules under Home's screens without driving the UI. The catalog preload must call back
 * on the main looper both when the server fails and when a playlist account fills it, and
 * ChannelDb must match channels by id or by a cleaned name. The newest and uniq shelf helpers must
 * order and de-duplicate, and ParentalStore.anyLocked must read comma-joined ids. Before each test
 * the application context gets DeviceKeyStore installed and the static HomeShelves catalog
 * emptied. until awaits asynchronous results by pumping the main looper.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/* The rules Home rests on: the catalog preload for every account type and on failure, the channel database that
   classifies playlist channels (stubs/chandb.py), newest/unique shelf order, and locks on merged category ids. */
@RunWith(RobolectricTestRunner.class)
public class HomeRulesTest {
    private Context ctx;

    @Before public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        DeviceKeyStore.install();
        // CATALOG is static, so without this a preload left over from an earlier test could
        // satisfy this test's assertions.
        HomeShelves.clearCatalog();
    }

    /**
     * Each round advances the main looper 50 ms, so posted callbacks run, and sleeps 10 ms of real
     * time, so worker threads can post them. After 600 rounds (30 s looper time, 6 s real sleep)
     * it fails with "timed out".
     */
    private static void until(AtomicBoolean done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.get(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", done.get());
    }

    /**
     * The client points at loopback port 9, so the fetch fails. done becomes true only if the
     * callback runs on the main looper; a callback on a worker thread leaves it false and the test
     * times out. After the failure LIVE holds null, not an empty list.
     */
    @Test public void preloadFinishesOnTheMainThreadEvenWhenTheServerIsDown() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        HomeShelves.preload(ctx, new XtreamClient("http://127.0.0.1:9", "demo", "demo"),
                () -> done.set(Looper.myLooper() == Looper.getMainLooper()));
        until(done);
        assertNull(HomeShelves.CATALOG.get(Models.Section.LIVE));
    }

    /**
     * The Xtream client passed in has empty address and credentials, so the live and movie lists
     * must come from the active playlist account. The live list must equal Channels.list().
     */
    @Test public void preloadReadsAPlaylistAccountThroughItsSource() throws Exception {
        Accounts.m3u(ctx);
        AtomicBoolean done = new AtomicBoolean();
        HomeShelves.preload(ctx, new XtreamClient("", "", ""), () -> done.set(true));
        until(done);
        List<Models.MediaEntry> live = HomeShelves.CATALOG.get(Models.Section.LIVE);
        assertFalse(live.isEmpty());
        assertEquals(live, Channels.list());
        assertFalse(HomeShelves.CATALOG.get(Models.Section.MOVIES).isEmpty());
    }

    @Test public void channelDatabaseClassifiesByIdAndByCleanedName() throws Exception {
        StandIns.start();
        // Resetting forces ensure to load the database again instead of reusing one from another
        // test.
        ChannelDb.resetForTest();
        AtomicBoolean done = new AtomicBoolean();
        ChannelDb.ensure(ctx, () -> done.set(true));
        until(done);
        // Matching by the id kids.ar wins even though the name matches nothing. A name with no
        // entry returns null rather than an empty result.
        assertEquals(Arrays.asList("Kids"), ChannelDb.match(ctx, "whatever", "kids.ar").categories);
        // Quality tags, brackets and a country prefix do not stop a name match.
        assertEquals("GB", ChannelDb.match(ctx, "UK: Sport One FHD (backup)", "").country);
        assertTrue(ChannelDb.match(ctx, "Pirate Movies", null).blocked);
        assertTrue(ChannelDb.match(ctx, "Night Club", null).nsfw);
        assertNull(ChannelDb.match(ctx, "Unknown TV", null));
    }

    /**
     * a and c share addedAt 200 and b has 100, so newest puts b last; of the tied pair, c is
     * expected first. uniq keeps first occurrences: the second b repeats a key, and a is dropped
     * after c because "Harbour" and "HARBOUR!" count as one name. newest(null) returns an empty
     * list.
     */
    @Test public void newestFirstAndUniqueByKeyOrName() {
        Models.MediaEntry a = new Models.MediaEntry(1, "Harbour", "mp4", "movie", "", "");
        Models.MediaEntry b = new Models.MediaEntry(2, "The Road", "mp4", "movie", "", "");
        Models.MediaEntry c = new Models.MediaEntry(3, "HARBOUR!", "mp4", "movie", "", "");
        a.addedAt = 200; b.addedAt = 100; c.addedAt = 200;
        assertEquals(Arrays.asList(c, a, b), HomeShelves.newest(Arrays.asList(a, b, c)));
        assertEquals(Arrays.asList(c, b), HomeShelves.uniq(Arrays.asList(c, b, a, b)));
        assertTrue(HomeShelves.newest(null).isEmpty());
    }

    @Test public void aLockOnOnePartLocksAMergedCategory() {
        HashSet<String> locked = new HashSet<>(Arrays.asList("12"));
        // Ids in a merged category are compared whole: "15,12" holds the locked 12, while "112"
        // only contains it as characters and is not locked.
        assertTrue(ParentalStore.anyLocked(locked, "15,12"));
        assertFalse(ParentalStore.anyLocked(locked, "112"));
    }
}
