/*
 * Serves live, movie and series lists plus stream URLs for one playlist profile by loading and
 * parsing its M3U source once, then answering every AccountSource request from that shared result.
 * Each request goes through ensureLoaded. A result that is already loaded is handed over at once;
 * otherwise the waiter is queued and the first one starts loadInBackground on Net.EXECUTOR. That
 * load reads a day-fresh disk cache, or fetches, decorates and caches a new copy. deliverLoaded
 * then runs on Net.MAIN and releases every queued waiter with the result or an error message,
 * while refreshNow bypasses the cache and swaps in a freshly fetched copy.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@link AccountSource} for an "M3U Playlist" profile.
 *
 * <p>A profile's {@code server} field holds the M3U source — a URL or a
 * local {@code content://} URI — optionally followed by {@code "|"} and an XMLTV EPG URL.</p>
 *
 * <p>The M3U body is loaded on first use and parsed once ({@link M3uClient#parse});
 * every later call shares that one parsed {@link M3uClient.Result}.  A parsed copy is
 * cached to disk so a second open of a large playlist is fast.</p>
 */
final class M3uAccountSource implements AccountSource {

    /** Receives the parsed playlist once it is loaded. */
    public interface LoadWaiter {
        /** A non-null {@code result} means the load succeeded; otherwise {@code error}
         *  carries the message. */
        void ready(M3uClient.Result result, String error);
    }

    /** Refresh the on-disk parsed cache if it is older than this. */
    private static final long CACHE_MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    /**
     * Application context used for the content resolver, files dir, package manager and ChannelDb;
     * null when no context was given.
     */
    private final Context appContext;
    private final SessionStore.Profile profile;
    private final String source;   // url or content:// uri
    private final String epgUrl;

    // Load state shared across ensureLoaded() calls, guarded by the lock.
    private final Object lock = new Object();
    /**
     * Volatile so ensureLoaded's lock-free fast path sees a result published by deliverLoaded,
     * refreshNow or seedForTest; a failed load sets it back to null so the next request retries.
     */
    private volatile M3uClient.Result result;          // null while not yet loaded
    /**
     * True from the moment the first waiter starts a background load until deliverLoaded runs;
     * keeps later callers from starting a second load meanwhile.
     */
    private boolean loadInFlight;
    /**
     * Callbacks queued while a load is in flight; drained and cleared together in deliverLoaded.
     */
    private final java.util.List<LoadWaiter> waiters = new java.util.ArrayList<>();

    public M3uAccountSource(Context context, SessionStore.Profile profile) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.profile = profile;
        // Splits at the first "|" only: "A|B|C" gives source "A" and epgUrl "B|C"; with no bar the
        // whole string is the source and epgUrl is empty; a null profile or server gives "" for
        // both, which makes fetchFresh fail with its empty-source error.
        String raw = profile == null || profile.server == null ? "" : profile.server;
        int bar = raw.indexOf('|');
        this.source = (bar >= 0 ? raw.substring(0, bar) : raw);
        // The "|" suffix is the user-supplied EPG URL.
        this.epgUrl = bar >= 0 ? raw.substring(bar + 1) : "";
    }

    /** The EPG URL given after "|" in the profile's server ("" otherwise). */
    public String epgUrl() {
        return epgUrl;
    }

    /** Re-fetches the source and replaces the loaded and cached copy (manual refresh). */
    public void refreshNow(final Callback<Boolean> callback) {
        // Runs off the main thread; unlike loadBlocking, a failure writing the cache here fails
        // the whole refresh and leaves the previous result in place, and the callback is always
        // posted to Net.MAIN.
        Net.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    M3uClient.Result fresh = fetchFresh();
                    decorate(fresh);
                    writeCache(cacheFile(), fresh);
                    // Swapped only after the cache write succeeded, so the in-memory and disk
                    // copies match; queued waiters and loadInFlight are not touched.
                    synchronized (lock) {
                        result = fresh;
                    }
                    Net.MAIN.post(new Runnable() {
                        public void run() { callback.onSuccess(Boolean.TRUE); }
                    });
                } catch (final Exception e) {
                    Net.MAIN.post(new Runnable() {
                        public void run() { callback.onError(message(e)); }
                    });
                }
            }
        });
    }

    /** Test hook: pre-seeds the parsed lists so browsing can be exercised without a
     *  network fetch. */
    public void seedForTest(M3uClient.Result result) {
        // Written without the lock; because result is volatile, the next ensureLoaded sees it and
        // skips loading entirely.
        this.result = result;
    }

    // ---- load ---------------------------------------------------------------------

    /** Loads if needed and queues {@code waiter} for the result. */
    private void ensureLoaded(LoadWaiter waiter) {
        // Fast path: once loaded, the waiter runs synchronously on the calling thread rather than
        // through Net.MAIN.
        M3uClient.Result current = result;
        if (current != null) {
            waiter.ready(current, null);
            return;
        }
        boolean first;
        // Enqueueing and claiming the load happen under one lock, so only the caller that finds no
        // load in flight starts one; the rest just wait in the queue.
        synchronized (lock) {
            waiters.add(waiter);
            first = !loadInFlight;
            loadInFlight = true;
        }
        if (!first) return;
        Net.EXECUTOR.execute(this::loadInBackground);
    }

    private void loadInBackground() {
        // Exceptions from loadBlocking become an error message, so every queued waiter still gets
        // a ready call.
        M3uClient.Result loaded = null;
        String error = null;
        try {
            loaded = loadBlocking();
        } catch (Exception e) {
            error = message(e);
        }
        final M3uClient.Result finalResult = loaded;
        final String finalError = error;
        // Delivery is posted to Net.MAIN, so the state change in deliverLoaded and all queued
        // waiter callbacks happen there.
        Net.MAIN.post(new Runnable() {
            @Override
            public void run() {
                deliverLoaded(finalResult, finalError);
            }
        });
    }

    /** Main-thread hop after the load finished. */
    private void deliverLoaded(M3uClient.Result loaded, String error) {
        java.util.ArrayList<LoadWaiter> toNotify;
        synchronized (lock) {
            // Stored even when null: after a failure result stays null and loadInFlight is
            // cleared, so the next ensureLoaded starts a fresh attempt.
            result = loaded;
            loadInFlight = false;
            // Copied and cleared inside the lock but invoked outside it, so a waiter that calls
            // back into this source does not run while holding the lock or change the list being
            // iterated.
            toNotify = new java.util.ArrayList<>(waiters);
            waiters.clear();
        }
        for (LoadWaiter w : toNotify) {
            w.ready(loaded, error);
        }
    }

    /** Resolves the parsed playlist: disk cache when fresh, otherwise a live
     *  fetch + parse (cached afterwards). */
    private M3uClient.Result loadBlocking() throws IOException {
        File cache = cacheFile();
        M3uClient.Result cached = null;
        // The cache counts as fresh under 24 hours: a file written 23 hours ago is read, one
        // written 25 hours ago is refetched; an unreadable file makes readCache return null and
        // also falls through to a fetch.
        if (cache.exists() && (System.currentTimeMillis() - cache.lastModified()) < CACHE_MAX_AGE_MS) {
            cached = readCache(cache);
        }
        if (cached != null) return cached;   // arrives already decorated

        // A fetch or parse failure propagates to loadInBackground, but a cache write failure is
        // swallowed so the fresh list is still returned.
        M3uClient.Result fresh = fetchFresh();
        decorate(fresh);
        // Only a freshly fetched+decorated list is worth persisting; a corrupt cache is
        // rebuilt by the path above on the next run.
        try {
            writeCache(cache, fresh);
        } catch (Exception ignored) {
        }
        return fresh;
    }

    private M3uClient.Result fetchFresh() throws IOException {
        // On TV the parse is given a limit; 0 = unbounded.
        int limit = isTv() ? M3uClient.DEFAULT_TV_LIMIT : 0;
        if (source.startsWith("content://")) {
            // try-with-resources closes the stream after parsing, including when parse throws.
            try (InputStream in = appContext.getContentResolver().openInputStream(Uri.parse(source))) {
                if (in == null) {
                    throw new IOException(I18n.t("تعذر فتح ملف M3U — أعد اختياره"));
                }
                return M3uClient.parse(in, limit);
            }
        }
        if (source.isEmpty()) {
            throw new IOException(I18n.t("أعد اختيار ملف M3U أو إدخال رابطه"));
        }
        return M3uClient.load(source, limit);
    }

    /** True on an Android TV (leanback) device. */
    private boolean isTv() {
        try {
            // Any failure, including a null appContext, counts as not a TV and leaves the parse
            // unbounded.
            return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Channels arriving WITH a {@code group-title} keep it verbatim; channels arriving
     * WITHOUT one are categorized from {@link ChannelDb} (name + tvg-id match).
     * Channels the database blocks are dropped; channels it flags NSFW get
     * {@code adult} set.
     */
    private void decorate(M3uClient.Result result) {
        if (result == null) {
            return;
        }
        // Wait up to 8 s for ChannelDb to load; a stalled or failed load leaves
        // entries uncategorized.
        try {
            // ChannelDb.ensure reports completion through the Runnable, which releases this latch
            // and lets the background thread continue before the timeout.
            java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
            ChannelDb.ensure(appContext, new Runnable() {
                @Override
                public void run() {
                    loaded.countDown();
                }
            });
            loaded.await(8, java.util.concurrent.TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // best-effort: uncategorized entries still load
        }
        // Rebuilt into a new list so blocked channels can be left out while iterating; sized to
        // the input as an upper bound.
        java.util.List<Models.MediaEntry> kept = new java.util.ArrayList<>(result.live.size());
        for (Models.MediaEntry ch : result.live) {
            // Only entries without a categoryId are looked up in ChannelDb; entries that already
            // have one pass through untouched.
            if (ch.categoryId == null || ch.categoryId.isEmpty()) {
                ChannelDb.Info info = ChannelDb.match(appContext, ch.name, ch.epgChannelId);
                if (info != null) {
                    if (info.blocked) {
                        continue;   // blocked: never render
                    }
                    // First database category wins, then country, else nothing: categories [News,
                    // Sports] give "News"; an empty list with country "FR" gives "FR".
                    String category = info.categories != null && !info.categories.isEmpty() ? info.categories.get(0)
                            : (info.country != null && !info.country.isEmpty() ? info.country : "");
                    if (!category.isEmpty()) {
                        // A new entry is built carrying the category as its final constructor
                        // argument; adult is not among the arguments and is set on the copy
                        // afterwards.
                        ch = new Models.MediaEntry(ch.id, ch.name, ch.extension, ch.type,
                                ch.rating, ch.description, ch.imageUrl,
                                ch.catchupAvailable, ch.catchupDays, ch.epgChannelId, category);
                    }
                    if (!category.isEmpty()) {
                        ch.categoryName = category;
                    }
                    // Applies to every matched entry, even when no category was found, and
                    // overwrites any earlier adult value.
                    ch.adult = info.nsfw;   // NSFW entries are marked adult
                }
            }
            kept.add(ch);
        }
        // Replaced in place so the list object held by result stays the same one listFor hands
        // out.
        result.live.clear();
        result.live.addAll(kept);
    }

    // ---- cache --------------------------------------------------------------------

    private File cacheFile() {
        // One cache file per profile id; a null profile uses the shared name "m3u_default.json".
        String id = profile == null ? "default" : profile.id;
        return new File(appContext.getFilesDir(), "m3u_" + id + ".json");
    }

    private static M3uClient.Result readCache(File file) {
        try {
            // The buffer is sized to the file length up front; the loop keeps reading because one
            // read may return fewer bytes, and stops early at end of file.
            byte[] buffer = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                int total = 0;
                while (total < buffer.length) {
                    int read = in.read(buffer, total, buffer.length - total);
                    if (read == -1) break;
                    total += read;
                }
            }
            // Every key is read with an opt default, so a cache missing a field still loads with
            // that field empty or false; malformed JSON throws and is caught below.
            JSONObject root = new JSONObject(new String(buffer, StandardCharsets.UTF_8));
            M3uClient.Result result = new M3uClient.Result();
            result.epgUrl = root.optString("epgUrl", "");
            result.truncated = root.optBoolean("truncated", false);
            result.live.addAll(entriesFromJson(root.optJSONArray("live")));
            result.movies.addAll(entriesFromJson(root.optJSONArray("movies")));
            result.series.addAll(entriesFromJson(root.optJSONArray("series")));
            JSONObject urls = root.optJSONObject("urlByKey");
            if (urls != null) {
                java.util.Iterator<String> keys = urls.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.urlByKey.put(key, urls.optString(key, ""));
                }
            }
            return result;
        } catch (Exception ignored) {
            return null;   // a corrupt cache just triggers a re-fetch
        }
    }

    private static void writeCache(File file, M3uClient.Result result) throws IOException, org.json.JSONException {
        // Written in the shape readCache expects: epgUrl, truncated, the three entry lists and the
        // urlByKey map.
        JSONObject root = new JSONObject();
        root.put("epgUrl", result.epgUrl);
        root.put("truncated", result.truncated);
        root.put("live", entriesToJson(result.live));
        root.put("movies", entriesToJson(result.movies));
        root.put("series", entriesToJson(result.series));
        JSONObject urls = new JSONObject();
        for (Map.Entry<String, String> e : result.urlByKey.entrySet()) {
            urls.put(e.getKey(), e.getValue());
        }
        root.put("urlByKey", urls);
        // Atomic-ish replace: write a sibling temp, then rename over the old cache.
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(root.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the rename fails, the same JSON is written straight to the cache file as a fallback.
        if (!tmp.renameTo(file)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // The cache stores each entry's adult flag alongside its Models JSON form.
    public static java.util.List<Models.MediaEntry> entriesFromJson(JSONArray array) {
        java.util.ArrayList<Models.MediaEntry> out = new java.util.ArrayList<>();
        // A null array gives an empty list; elements that are not JSON objects are skipped.
        if (array == null) return out;
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            Models.MediaEntry e = Models.fromJson(json);
            // A missing adult key reads as false, so cache entries without it load as not adult.
            e.adult = json.optBoolean("adult", false);
            out.add(e);
        }
        return out;
    }

    public static JSONArray entriesToJson(java.util.List<Models.MediaEntry> entries) {
        JSONArray array = new JSONArray();
        for (Models.MediaEntry e : entries) {
            JSONObject json = Models.toJson(e);
            // A failed put is ignored, so that entry is cached without adult and reads back as
            // false.
            try { json.put("adult", e.adult); } catch (Exception ignored) { }
            array.put(json);
        }
        return array;
    }

    // ---- AccountSource ------------------------------------------------------------

    @Override
    public void categories(final Models.Section section, final Callback<List<Models.Category>> callback) {
        // Each AccountSource call wraps its callback in a LoadWaiter, so requests made before the
        // playlist loads are answered once it does, with the shared result or the load error.
        ensureLoaded(new LoadWaiter() {
            public void ready(M3uClient.Result loaded, String error) {
                deliverCategories(callback, section, loaded, error);
            }
        });
    }

    @Override
    public void media(final Models.Section section, final String categoryFilter,
                      final Callback<List<Models.MediaEntry>> callback) {
        ensureLoaded(new LoadWaiter() {
            public void ready(M3uClient.Result loaded, String error) {
                deliverMedia(callback, section, categoryFilter, loaded, error);
            }
        });
    }

    @Override
    public void episodes(final int seriesId, final Callback<List<Models.MediaEntry>> callback) {
        ensureLoaded(new LoadWaiter() {
            public void ready(M3uClient.Result loaded, String error) {
                deliverEpisodes(callback, seriesId, loaded, error);
            }
        });
    }

    @Override
    public void streamUrl(final Models.MediaEntry entry, final Callback<String> callback) {
        ensureLoaded(new LoadWaiter() {
            public void ready(M3uClient.Result loaded, String error) {
                deliverStreamUrl(callback, entry, loaded, error);
            }
        });
    }

    /** The section list for {@code section}: live, movies or series entries. */
    public static java.util.List<Models.MediaEntry> listFor(Models.Section section, M3uClient.Result result) {
        // Any section other than MOVIES or SERIES, null included, maps to the live list; the
        // returned list is the result's own, not a copy.
        if (section == Models.Section.MOVIES) {
            return result.movies;
        }
        return section == Models.Section.SERIES ? result.series : result.live;
    }

    private static void deliverCategories(Callback<List<Models.Category>> callback, Models.Section section,
                                          M3uClient.Result loaded, String error) {
        // A null result means the load failed; a missing message falls back to the generic
        // load-failure text.
        if (loaded == null) {
            callback.onError(error == null ? I18n.t("تعذر تحميل قائمة M3U") : error);
            return;
        }
        callback.onSuccess(categoriesOf(section, loaded));
    }

    /** Categories derived from the entries' {@code group-title}, in first-seen order;
     *  entries without one collapse into a single "__none" bucket. */
    public static java.util.List<Models.Category> categoriesOf(Models.Section section, M3uClient.Result result) {
        java.util.List<Models.MediaEntry> all = listFor(section, result);
        // LinkedHashMap: first-seen order, no duplicates — a playlist may scatter a
        // group's entries.
        java.util.LinkedHashMap<String, String> seen = new java.util.LinkedHashMap<>();
        for (Models.MediaEntry e : all) {
            // Example: entries with ids A, none, A, B give categories A, __none, B; each name
            // comes from the first entry with that id and falls back to the id when empty.
            String id = e.categoryId == null || e.categoryId.isEmpty() ? "__none" : e.categoryId;
            String name = e.categoryName == null || e.categoryName.isEmpty() ? id : e.categoryName;
            if (!seen.containsKey(id)) {
                seen.put(id, name);
            }
        }
        java.util.ArrayList<Models.Category> out = new java.util.ArrayList<>();
        for (Map.Entry<String, String> g : seen.entrySet()) {
            out.add(new Models.Category(g.getKey(), g.getValue()));
        }
        return out;
    }

    private static void deliverMedia(Callback<List<Models.MediaEntry>> callback, Models.Section section, String categoryFilter,
                                     M3uClient.Result loaded, String error) {
        if (loaded == null) {
            callback.onError(error == null ? I18n.t("تعذر تحميل قائمة M3U") : error);
            return;
        }
        java.util.List<Models.MediaEntry> all = listFor(section, loaded);
        // A null or empty filter returns the whole section list as is.
        if (categoryFilter == null || categoryFilter.isEmpty()) {
            callback.onSuccess(all);
            return;
        }
        java.util.ArrayList<Models.MediaEntry> filtered = new java.util.ArrayList<>();
        for (Models.MediaEntry e : all) {
            // Uses the same "__none" mapping as categoriesOf, so the bucket id for unlabelled
            // entries filters back to exactly those entries.
            String id = e.categoryId == null || e.categoryId.isEmpty() ? "__none" : e.categoryId;
            if (id.equals(categoryFilter)) filtered.add(e);
        }
        callback.onSuccess(filtered);
    }

    private static void deliverEpisodes(Callback<List<Models.MediaEntry>> callback, int seriesId, M3uClient.Result loaded, String error) {
        if (loaded == null) {
            callback.onError(error == null ? I18n.t("تعذر تحميل قائمة M3U") : error);
            return;
        }
        // Series playlists flatten to one entry per series: its own row is the "episode".
        java.util.ArrayList<Models.MediaEntry> one = new java.util.ArrayList<>();
        // Only the first series entry with a matching id is returned; no match yields an empty
        // list through onSuccess rather than an error.
        for (Models.MediaEntry e : loaded.series) {
            if (e.id == seriesId) {
                one.add(e);
                break;
            }
        }
        callback.onSuccess(one);
    }

    private static void deliverStreamUrl(Callback<String> callback, Models.MediaEntry entry, M3uClient.Result loaded, String error) {
        if (loaded == null) {
            callback.onError(error == null ? I18n.t("تعذر تحميل قائمة M3U") : error);
            return;
        }
        // URLs are looked up by entry.key() in the parsed map; a missing or empty mapping is
        // reported as an error rather than passed on.
        String url = loaded.urlByKey.get(entry.key());
        if (url == null || url.isEmpty()) {
            callback.onError(I18n.t("تعذر العثور على رابط التشغيل"));
            return;
        }
        callback.onSuccess(url);
    }

    private static String message(Exception e) {
        // Falls back to the generic load-failure text when the exception carries no message.
        return e.getMessage() == null ? I18n.t("تعذر تحميل قائمة M3U") : e.getMessage();
    }
}
