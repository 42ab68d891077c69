package com.personal.iptv.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.personal.iptv.MediaUpstream;
import com.personal.iptv.StandInsAccess;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* DLNA "show on TV": SSDP search on loopback, play through the relay on the renderer stand-in, the remote, and
   a renderer that fails Play. */
@RunWith(RobolectricTestRunner.class)
public class DlnaCastTest {
    /**
     * Root URL of the media upstream, started once for the whole class.
     */
    private static String base;
    private DlnaCastManager mgr;

    @BeforeClass public static void standIns() throws Exception {
        StandInsAccess.start();
        // Set before any manager is built, so each scan sends its search to this address.
        System.setProperty("dlna.ssdp.target", "127.0.0.41:1900");
        base = MediaUpstream.start();
    }

    @Before public void manager() {
        mgr = new DlnaCastManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Callbacks may arrive on another thread, hence AtomicReference; the main looper is idled so
     * callbacks posted there also run. If the value is still null after the given seconds, the
     * assertion fails.
     */
    private static <T> T await(AtomicReference<T> ref, int seconds) throws Exception {
        for (long end = System.currentTimeMillis() + seconds * 1000L; ref.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("callback arrived", ref.get() != null);
        return ref.get();
    }

    private static JSONObject renderer() throws Exception {
        try (InputStream in = new URL("http://127.0.0.41:49152/state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    private DlnaDevice find() throws Exception {
        List<DlnaDevice> found = new ArrayList<>();
        AtomicReference<Boolean> done = new AtomicReference<>();
        // Listener callbacks come from the manager; found and done are checked only after await
        // returns.
        mgr.startScan(new DlnaCastManager.DiscoveryListener() {
            @Override public void onDeviceFound(DlnaDevice device) {
                // Each found device must be delivered on the main thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                found.add(device);
            }

            @Override public void onScanFinished() { done.set(true); }
        });
        await(done, 10);
        assertEquals(1, found.size());
        assertEquals("Living Room TV", found.get(0).friendlyName);
        assertEquals("http://127.0.0.41:49152/RenderingControl/control", found.get(0).renderingControlUrl());
        return found.get(0);
    }

    private String[] play(DlnaDevice d, String url, String ext, boolean live) throws Exception {
        AtomicReference<String[]> r = new AtomicReference<>();
        // The title holds an ampersand, a character XML has to escape; the result is kept as
        // strings, "true" or "false" plus the error.
        mgr.playOn(d, url, "Title & more", ext, live, (ok, error) -> r.set(new String[] {String.valueOf(ok), error}));
        return await(r, 30);
    }

    /**
     * Adapts pause, play, stop and the other calls that take just a Result callback, returning its
     * ok flag.
     */
    private boolean call(java.util.function.Consumer<DlnaCastManager.Result> action) throws Exception {
        AtomicReference<Boolean> r = new AtomicReference<>();
        action.accept((ok, error) -> r.set(ok));
        return await(r, 10);
    }

    @Test public void vodPlaysThroughRelayAndTheRemoteDrivesTheRenderer() throws Exception {
        DlnaDevice tv = find();
        assertEquals("true", play(tv, base + "/movie/42", "mp4", false)[0]);
        assertSame(tv, mgr.connected());
        JSONObject s = renderer();
        assertEquals("PLAYING", s.getString("transport"));
        assertEquals("video/mp4", s.getString("mime"));
        JSONArray fetches = s.getJSONArray("fetches");
        // The last fetch is the one made for this play.
        JSONObject fetch = fetches.getJSONObject(fetches.length() - 1);
        // 206 means the renderer asked for a byte range and the relay answered with partial
        // content.
        assertEquals(206, fetch.getInt("status"));
        // The renderer fetched from the relay on loopback, through a 32-hex-digit path with the
        // media's extension, not from base directly.
        assertTrue(fetch.getString("uri").matches("http://127\\.0\\.0\\.1:\\d+/s/[0-9a-f]{32}\\.mp4"));

        assertTrue(call(mgr::pause));
        assertEquals("PAUSED_PLAYBACK", renderer().getString("transport"));
        assertTrue(call(mgr::play));
        assertEquals("PLAYING", renderer().getString("transport"));
        assertTrue(call(cb -> mgr.seek(95_000, cb)));
        AtomicReference<long[]> pos = new AtomicReference<>();
        // Position, duration and the ok flag are packed into one array, with ok as 1 or 0.
        mgr.getPosition((p, dur, ok) -> pos.set(new long[] {p, dur, ok ? 1 : 0}));
        long[] p = await(pos, 10);
        assertEquals(1, p[2]);
        // After a seek to 95 000 ms, the position may have moved on a little but stays below 100
        // 000.
        assertTrue(p[0] >= 95_000 && p[0] < 100_000);
        assertEquals(1_000, p[1]); // 400000 bytes at the renderer's nominal 2 Mbit/s
        assertTrue(call(cb -> mgr.setVolume(55, cb)));
        AtomicReference<Integer> vol = new AtomicReference<>();
        mgr.getVolume((v, ok) -> vol.set(ok ? v : -1));
        assertEquals(55, (int) await(vol, 10));
        assertTrue(call(mgr::stop));
        assertEquals("STOPPED", renderer().getString("transport"));

        // Saved before disconnect, so it can be probed once the relay should be gone.
        String relayed = fetch.getString("uri");
        mgr.disconnect();
        assertNull(mgr.connected());
        mgr.shutdown();
        // After a half-second pause, opening the URL must throw IOException; the AssertionError is
        // not an IOException, so it is not caught below.
        Thread.sleep(500);
        try {
            new URL(relayed).openStream().close();
            throw new AssertionError("relay still serving after disconnect");
        } catch (java.io.IOException expected) {
            // the relay is closed
        }
    }

    @Test public void liveHlsFallsBackToTsWhenTheRendererRefusesTheType() throws Exception {
        DlnaDevice tv = find();
        assertEquals("true", play(tv, base + "/live/7.m3u8", "m3u8", true)[0]);
        JSONObject s = renderer();
        assertEquals("video/mp2t", s.getString("mime"));
        JSONArray fetches = s.getJSONArray("fetches");
        JSONObject fetch = fetches.getJSONObject(fetches.length() - 1);
        assertEquals(200, fetch.getInt("status"));
        // Played live: a 200 with no range request, and a fixed length header.
        assertEquals(false, fetch.getBoolean("range"));
        assertEquals("10737418240", fetch.getString("length"));
        mgr.shutdown();
    }

    @Test public void rendererFailingPlayReportsTheError() throws Exception {
        DlnaDevice tv = find();
        String[] r = play(tv, base + "/gone.mp4", null, false);
        assertEquals("false", r[0]);
        // The error text is the assertion message and must include the renderer's Play failure
        // code.
        assertTrue(r[1], r[1].contains("Play 716"));
        // A failed play leaves nothing connected, so a later pause reports false.
        assertNull(mgr.connected());
        AtomicReference<Boolean> res = new AtomicReference<>();
        mgr.pause((ok, error) -> res.set(ok));
        assertEquals(false, await(res, 5));
        mgr.shutdown();
    }
}
