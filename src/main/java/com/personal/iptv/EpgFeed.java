/*
 * Supplies programme guide entries for live channels. It prefers the server's short per-channel
 * EPG and falls back to an XMLTV guide file that is downloaded and parsed by `EpgXml`. The parsed
 * guide sits in static state keyed by active session id plus EPG URL and guarded by `LOCK`; it is
 * reused for four hours and, after a failure, not retried for thirty minutes. Per-channel short
 * EPG results are cached for thirty minutes in `CACHE`. Blocking work runs on `Net.EXECUTOR`,
 * results are posted through `Net.MAIN`, and `clear` resets the cached state.
 */
package com.personal.iptv;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

final class EpgFeed {

    public static final class Cached {
        final long at;
        final List<Models.EpgEntry> list;
        public Cached(long at, List<Models.EpgEntry> list) {
            this.at = at;
            this.list = list;
        }
    }

    public interface Result {
        void done(Map<Integer, List<Models.EpgEntry>> now);
    }

    /**
     * Caps the decoded body at 360 MiB; the check is on bytes after gunzip.
     */
    private static final int MAX_BYTES = 360 << 20;
    /**
     * Both values are in milliseconds. `FAIL_TTL` also sets how long batch short-EPG lookups stay
     * off once `noShortAt` is set.
     */
    private static final long FILE_TTL = 4 * 60 * 60 * 1000L, FAIL_TTL = 30 * 60 * 1000L;
    /**
     * In seconds, because `Cached.at` and the `now` it is compared with in `loadGuideEntries` are
     * epoch seconds.
     */
    private static final long TTL = 30 * 60;
    private static final Map<Integer, Cached> CACHE = new ConcurrentHashMap<>();
    private static volatile String guideKey = "";
    private static volatile EpgXml.Guide guide;
    private static volatile long guideAt;
    /**
     * `noShortAt` records when a batch found the short EPG empty for every channel tried; it is
     * read and written outside `LOCK`.
     */
    private static volatile long failAt, noShortAt;
    private static final Object LOCK = new Object();

    private EpgFeed() {}

    /**
     * Always ends in `cb.onSuccess`: either with a non-empty short EPG, or with the guide-file
     * lookup, which may be an empty list. `onError` is never forwarded.
     */
    public static void channel(Context ctx, XtreamClient client, Models.MediaEntry entry, XtreamClient.Callback<List<Models.EpgEntry>> cb) {
        Context app = ctx.getApplicationContext();
        client.shortEpg(entry.id, 10, new XtreamClient.Callback<List<Models.EpgEntry>>() {
            @Override
            public void onSuccess(List<Models.EpgEntry> data) {
                // An empty short EPG is treated the same as an error, so channels the server has
                // no data for still get the file guide.
                if (!data.isEmpty()) {
                    cb.onSuccess(data);
                } else {
                    fromFile();
                }
            }

            @Override
            public void onError(String msg) {
                fromFile();
            }

            // falls back to the XMLTV guide file, looked up off the main thread
            private void fromFile() {
                Net.EXECUTOR.execute(() -> lookupAndPost(app, entry, cb));
            }

            // `EpgFeed.file` may download and parse the whole guide while holding `LOCK`, which is
            // why this runs on the executor and only the result is posted back to the main thread.
            private void lookupAndPost(Context context, Models.MediaEntry mediaEntry, XtreamClient.Callback<List<Models.EpgEntry>> callback) {
                List<Models.EpgEntry> r = EpgXml.lookup(EpgFeed.file(context), mediaEntry.epgChannelId, mediaEntry.name);
                Net.MAIN.post(() -> callback.onSuccess(r));
            }
        });
    }

    public static void clear() {
        // `guideAt` is left as is; setting `guide` to null is enough to make the next `file` call
        // download again.
        CACHE.clear();
        synchronized (LOCK) {
            guideKey = "";
            guide = null;
            failAt = 0;
        }
        noShortAt = 0;
    }

    /**
     * Any status other than 200 throws. The connection is always disconnected, including when the
     * size limit throws.
     */
    public static String download(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(90000);
            c.setRequestProperty("User-Agent", "Hooksha-Android");
            if (c.getResponseCode() != 200) {
                throw new Exception("HTTP " + c.getResponseCode());
            }
            InputStream in = new BufferedInputStream(c.getInputStream());
            // Peeks two bytes and rewinds them. 31 and 139 are the gzip magic bytes, so a
            // compressed body is detected whatever the response headers say.
            in.mark(2);
            int b1 = in.read(), b2 = in.read();
            in.reset();
            if (b1 == 31 && b2 == 139) {
                in = new GZIPInputStream(in, 65536);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 20);
            byte[] buf = new byte[65536];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > MAX_BYTES) {
                    throw new Exception("guide too large");
                }
                out.write(buf, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } finally {
            c.disconnect();
        }
    }

    public static void fetch(Context ctx, XtreamClient client, List<Models.MediaEntry> entries, Result cb) {
        final Context app = ctx.getApplicationContext();
        Net.EXECUTOR.execute(() -> loadGuideEntries(app, entries, client, cb));
    }

    /**
     * The whole check, download and parse run under `LOCK`, so concurrent callers wait and then
     * get the guide the first one built. The key changes when the active session or EPG URL
     * changes, which forces a fresh download.
     */
    public static EpgXml.Guide file(Context ctx) {
        SessionStore st = new SessionStore(ctx);
        String key = st.activeId() + "|" + st.epgUrl();
        long now = System.currentTimeMillis();
        synchronized (LOCK) {
            if (key.equals(guideKey) && guide != null && now - guideAt < FILE_TTL) {
                return guide;
            }
            // Example: if the failure was at time T, calls with the same key until T + 30 minutes
            // return null without touching the network.
            if (key.equals(guideKey) && guide == null && now - failAt < FAIL_TTL) {
                return null;
            }
            // The key is stored before downloading, so a failure below is recorded against this
            // key and triggers the backoff above.
            guideKey = key;
            guide = null;
            try {
                // The window is in seconds: programmes from three hours ago up to 36 hours ahead
                // are kept. A guide with zero programmes counts as a failure.
                long fromSec = now / 1000 - 3 * 3600;
                EpgXml.Guide g = EpgXml.parse(download(url(st)), fromSec, now / 1000 + 36 * 3600);
                if (g.count != 0) {
                    guide = g;
                    guideAt = now;
                    return g;
                }
                failAt = now;
                return null;
            } catch (Throwable err) {
                failAt = now;
                ErrorLog.log("EPG", err.getMessage() == null ? err.getClass().getSimpleName() : err.getMessage());
                return null;
            }
        }
    }

    private static void finishResult(Result cb, Map<Integer, List<Models.EpgEntry>> out) {
        cb.done(out);
    }

    /**
     * Fills each channel first from the file guide. Channels still missing or empty use a `CACHE`
     * entry younger than `TTL`; any others are queued for blocking short-EPG calls.
     */
    private static void loadGuideEntries(Context ctx, List<Models.MediaEntry> entries, XtreamClient client, Result cb) {
        HashMap out = new HashMap();
        EpgXml.Guide g = file(ctx);
        if (g != null) {
            for (Models.MediaEntry e : entries) {
                out.put(e.id, EpgXml.lookup(g, e.epgChannelId, e.name));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        int lookups = 0, hits = 0;
        List<Models.MediaEntry> todo = new ArrayList<>();
        for (Models.MediaEntry m : entries) {
            List<Models.EpgEntry> prev = (List) out.get(m.id);
            if (prev == null || prev.isEmpty()) {
                Cached c = CACHE.get(m.id);
                if (c != null && now - c.at < TTL) {
                    out.put(m.id, c.list);
                } else {
                    todo.add(m);
                }
            }
        }
        // Skipped entirely within `FAIL_TTL` of `noShortAt`; queued channels then get no key in
        // the result map.
        if (!todo.isEmpty() && System.currentTimeMillis() - noShortAt > FAIL_TTL) {
            for (Models.MediaEntry m : todo) {
                List<Models.EpgEntry> l = client.shortEpgBlocking(m.id, 10);
                lookups++;
                if (!l.isEmpty()) {
                    hits++;
                }
                // Empty results are cached too, so a channel with no data is not asked again for
                // thirty minutes.
                CACHE.put(m.id, new Cached(now, l));
                out.put(m.id, l);
                // Example: if the first 12 calls all return empty, `noShortAt` is set and the loop
                // stops, leaving the remaining channels without an entry. A single earlier hit
                // keeps `hits` above zero, so the loop then runs through every channel.
                if (hits == 0 && lookups >= 12) {
                    noShortAt = System.currentTimeMillis();
                    break;
                }
            }
        }
        Net.MAIN.post(() -> finishResult(cb, out));
    }

    public static String url(SessionStore st) {
        String set = st.epgUrl();
        if (!set.isEmpty()) {
            return set;
        }
        // An M3U profile has no xmltv.php: its guide is the link given after "|" in its server.
        if (SessionStore.TYPE_M3U.equals(st.activeType())) {
            String server = st.server();
            return server.indexOf('|') >= 0 ? server.substring(server.indexOf('|') + 1) : "";
        }
        String server = st.server().trim().replaceAll("/+$", "");
        if (!server.matches("(?i)^https?://.*")) {
            server = "http://" + server;
        }
        return server + "/xmltv.php?username=" + Uri.encode(st.username()) +
                "&password=" + Uri.encode(st.password());
    }
}
