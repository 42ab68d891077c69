/*
 * Downloads a channel metadata database as JSON, keeps a copy in the app's files directory and
 * records the fetch time in shared preferences. It answers lookups by channel id or by a
 * normalized channel name. ensure returns early when the in-memory index is fresh; otherwise it
 * runs runLoad on Net.EXECUTOR. runLoad either reads the disk copy or downloads a new one, swaps
 * in new maps through applyPayload, and then posts the callback to Net.MAIN. All state is static
 * and shared: two volatile maps that are replaced whole, the fetch time and a loading flag. match
 * and matchIndex read whichever maps are current and return null instead of throwing.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Channel metadata lookup backed by a downloaded channel database ("chandb"). */
final class ChannelDb {
    /**
     * One parsed chandb row; the same instance is shared by the id map and every name or alias key
     * that row produced.
     */
    public static final class Info {
        final String id;
        final String country;
        final List<String> categories;
        final boolean nsfw, blocked;
        public Info(String id, String country, List<String> categories,
                    boolean nsfw, boolean blocked) {
            this.id = id; this.country = country; this.categories = categories;
            this.nsfw = nsfw; this.blocked = blocked;
        }
    }

    private static final String DB_URL = "https://chandb.example/data/chandb-v1.json";
    /**
     * The preferences file and the on-disk file name are separate; only the preferences hold the
     * fetch time that decides freshness.
     */
    private static final String PREFS = "chandb";
    private static final String KEY_FETCHED_AT = "fetched_at";
    private static final String FILE_NAME = "chandb-v1.json";
    /**
     * 30 days is 2,592,000,000 ms, which exceeds the int range, so the leading 30L keeps the
     * product in long arithmetic.
     */
    private static final long REFRESH_MS = 30L * 24 * 60 * 60 * 1000;

    /**
     * Both maps are never mutated after publication; loads build new maps and replace these
     * references.
     */
    private static volatile Map<String, Info> byId = new HashMap<>();
    private static volatile Map<String, Info> byName = new HashMap<>();
    /**
     * Zero means nothing has been loaded with a known fetch time, and isFresh treats zero as
     * stale.
     */
    private static volatile long fetchedAt;
    /**
     * Guarded by the class monitor in ensure and cleared in runLoad's finally block.
     */
    private static volatile boolean loading;

    private static final Pattern TASHKEEL_RE =
            Pattern.compile("[\\u064B-\\u0652\\u0670\\u0640]");
    /**
     * Removes whole-word quality tags and "+N" suffixes, e.g. "Sky +1" becomes "Sky " before
     * whitespace collapsing.
     */
    private static final Pattern QUALITY_RE = Pattern.compile(
            "\\b(hd|fhd|uhd|shd|sd|hq|4k|8k)\\b|\\+ ?\\d+\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern BRACKETS_RE =
            Pattern.compile("\\[[^\\]]*\\]|\\([^)]*\\)");
    /**
     * Anchored at the start, so it only strips a two- or three-letter code followed by ':', '-' or
     * '|', as in "UK: ".
     */
    private static final Pattern COUNTRY_PREFIX_RE =
            Pattern.compile("^[a-z]{2,3}\\s*[:\\-|]\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern PUNCT_RE = Pattern.compile("[|_:,\\-]+");
    private static final Pattern SPACES_RE = Pattern.compile("\\s+");
    private static final Pattern ALEF_RE = Pattern.compile("[أإآٱ]");

    private ChannelDb() {}

    /**
     * Loads the database on the calling thread, then posts the callback to MAIN.
     */
    public static void loadAndNotify(Context context, Runnable onReady) {
        // The whole load runs synchronously here, so a caller on the main thread blocks through
        // any download.
        runLoad(context, onReady);
    }

    /** Apply a freshly fetched DB payload (may run off the main thread). */
    private static void applyPayload(byte[] body) throws JSONException {
        // A parse error throws before either map is touched, leaving the previous index in place.
        JSONObject root = new JSONObject(new String(body, StandardCharsets.UTF_8));
        Map<String, Info> newById = new HashMap<>();
        Map<String, Info> newByName = new HashMap<>();
        buildIndex(root.optJSONArray("rows"), newById, newByName);
        // The new maps are fully built before being published through the volatile fields.
        byId = newById;
        byName = newByName;
    }

    /**
     * Build id/name lookup maps from chandb rows. Row format:
     * [id, name, aliases, cc, categories, nsfw, blocked]. First occurrence wins.
     */
    public static void buildIndex(JSONArray rows,
                                  Map<String, Info> byId, Map<String, Info> byName) {
        // A missing "rows" array leaves the given maps empty, and the later swap then clears any
        // earlier index.
        if (rows == null) return;
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            // Entries that are not arrays come back null from optJSONArray and are skipped along
            // with empty rows.
            if (row == null || row.length() < 1) continue;
            String id = row.optString(0, "");
            String name = row.length() > 1 ? row.optString(1, "") : "";
            JSONArray aliases = row.length() > 2 ? row.optJSONArray(2) : null;
            String country = row.length() > 3 ? row.optString(3, "") : "";
            JSONArray cats = row.length() > 4 ? row.optJSONArray(4) : null;
            // Trailing columns are optional; a row shorter than the flag column counts as false.
            boolean nsfw = row.length() > 5 && truthy(row.opt(5));
            boolean blocked = row.length() > 6 && truthy(row.opt(6));

            List<String> categories = new ArrayList<>();
            if (cats != null) {
                for (int j = 0; j < cats.length(); j++) {
                    String s = cats.optString(j, null);
                    if (s != null) categories.add(s);
                }
            }
            Info info = new Info(id, country, categories, nsfw, blocked);
            // An empty id is never indexed by id, and a repeated id keeps the first row seen.
            if (!id.isEmpty() && !byId.containsKey(id)) byId.put(id, info);
            List<String> names = new ArrayList<>();
            // The primary name is indexed alongside every alias, so all of them resolve to the
            // same Info.
            names.add(name);
            if (aliases != null) {
                for (int j = 0; j < aliases.length(); j++) {
                    String s = aliases.optString(j, null);
                    if (s != null) names.add(s);
                }
            }
            for (String n : names) {
                String norm = normalize(n);
                // Names that normalize to "" are skipped; otherwise the first row that claims a
                // normalized key keeps it.
                if (!norm.isEmpty() && !byName.containsKey(norm)) byName.put(norm, info);
            }
        }
    }

    private static File dbFile(Context c) {
        return new File(c.getFilesDir(), FILE_NAME);
    }

    /**
     * Reuse the cached DB when it is less than 30 days old; otherwise fetch a
     * fresh copy. Completion (or immediate cache hit) is posted to MAIN.
     */
    public static void ensure(Context ctx, Runnable onReady) {
        // Without a context nothing can be loaded, but the callback is still posted so callers are
        // not left waiting.
        if (ctx == null) {
            if (onReady != null) Net.MAIN.post(onReady);
            return;
        }
        // Only a non-empty index with a fresh fetch time counts as a cache hit.
        if (!byId.isEmpty() && isFresh(fetchedAt)) {
            if (onReady != null) Net.MAIN.post(onReady);
            return;
        }
        // Only the application context is captured by the background task.
        Context app = ctx.getApplicationContext();
        // The check and the set of loading happen under one lock, so only one caller starts a
        // load; later callers get their callback posted right away rather than after that load
        // ends.
        synchronized (ChannelDb.class) {
            if (loading) {
                if (onReady != null) Net.MAIN.post(onReady);
                return;
            }
            loading = true;
        }
        Net.EXECUTOR.execute(() -> runLoad(app, onReady));
    }

    /** Download a fresh DB to disk, apply it, and record the fetch time. */
    private static void fetchFresh(Context ctx, File dest)
            throws IOException, JSONException {
        // Runs on the executor thread; connect waits up to 15 s and reading up to 60 s.
        HttpURLConnection conn = (HttpURLConnection) new URL(DB_URL).openConnection();
        try {
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(60_000);
            conn.setRequestProperty("User-Agent", "Iptv-Android");
            int code = conn.getResponseCode();
            // Any non-2xx status, e.g. 404, becomes an IOException "HTTP 404", which loadBlocking
            // treats like any other fetch failure.
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
            byte[] body = readAll(conn.getInputStream());
            // The payload is parsed before the cached copy is touched, so an unparseable download
            // leaves the previous file in place.
            applyPayload(body);
            // Writing to a temporary file first lets the rename replace the cached copy in one
            // step when the rename succeeds.
            File tmp = new File(ctx.getFilesDir(), FILE_NAME + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(body);
            }
            // If the rename fails, the same bytes are written straight to the destination file.
            if (!tmp.renameTo(dest)) {
                try (FileOutputStream fos = new FileOutputStream(dest)) {
                    fos.write(body);
                }
            }
            // The timestamp below is stored only after the payload parses, so an unparseable
            // download never marks the cache fresh.
            prefs(ctx).edit().putLong(KEY_FETCHED_AT, System.currentTimeMillis()).apply();
        } finally {
            conn.disconnect();
        }
    }

    private static boolean isFresh(long when) {
        // For example, a fetch made 31 days ago is stale and triggers a new download on the next
        // ensure.
        return when > 0 && System.currentTimeMillis() - when < REFRESH_MS;
    }

    private static void runLoad(Context ctx, Runnable onReady) {
        try {
            loadBlocking(ctx);
        } catch (Exception e) {
            // Load failures are swallowed; the callback still runs.
        } finally {
            // Cleared even when loading fails, so a later ensure can retry.
            loading = false;
            if (onReady != null) Net.MAIN.post(onReady);
        }
    }

    /**
     * Populate chandb state. A fresh on-disk copy is used as is; otherwise a
     * new copy is downloaded, falling back to the on-disk copy on failure.
     */
    private static void loadBlocking(Context ctx) {
        // A missing preference yields 0, which is never fresh.
        long lastFetched = prefs(ctx).getLong(KEY_FETCHED_AT, 0);
        File file = dbFile(ctx);
        boolean cachedFresh = file.exists() && isFresh(lastFetched);
        // A fresh on-disk copy is used without fetching.
        if (cachedFresh && readFromFile(file)) {
            // The in-memory fetch time copies the stored one, so freshness keeps counting from the
            // original download.
            fetchedAt = lastFetched;
            return;
        }
        // Stale, missing or unreadable: download a fresh copy.
        try {
            // Reached when the copy is stale, missing or failed to parse.
            fetchFresh(ctx, file);
            fetchedAt = System.currentTimeMillis();
        } catch (Exception e) {
            // Fetch failed: fall back to the on-disk copy, stale or not.
            String msg = e.getMessage();
            ErrorLog.log("ChannelDb", msg == null ? "fetch failed" : msg);
            if (file.exists() && readFromFile(file)) {
                // Keeping the old timestamp, possibly 0, means a stale fallback still fails
                // isFresh and the next ensure tries again.
                fetchedAt = lastFetched;
            }
        }
    }

    /** Best-effort synchronous lookup: channel id first, then normalized name. */
    public static Info match(Context ctx, String name, String streamId) {
        try {
            // The context is not used; lookups only read the currently published maps.
            return matchIndex(byId, byName, name, streamId);
        } catch (Exception e) {
            return null;  // never throw
        }
    }

    /** Static index lookup over the given maps. */
    public static Info matchIndex(Map<String, Info> byId, Map<String, Info> byName,
                                  String name, String streamId) {
        if (byId == null && byName == null) return null;
        try {
            // An id hit takes priority over any name match.
            if (streamId != null && !streamId.isEmpty() && byId != null) {
                Info hit = byId.get(streamId);
                if (hit != null) return hit;
            }
            // Both sides go through the same normalize, e.g. "AR: MBC 1 HD (backup)" normalizes to
            // "mbc 1" and finds a row named "MBC 1".
            String key = normalize(name);
            if (key.isEmpty() || byName == null) return null;
            return byName.get(key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Name normalization: drops bracketed parts, country prefixes and quality
     * tags, lowercases, strips Arabic diacritics, unifies alef/yeh/teh marbuta
     * forms and collapses punctuation and whitespace.
     */
    public static String normalize(String name) {
        if (name == null || name.isEmpty()) return "";
        String s = name;
        // Brackets are removed before the prefix pattern, so a leading bracketed tag leaves a
        // space that the anchored prefix pattern then cannot match.
        s = BRACKETS_RE.matcher(s).replaceAll(" ");
        s = COUNTRY_PREFIX_RE.matcher(s).replaceAll("");
        s = QUALITY_RE.matcher(s).replaceAll(" ");
        // Locale.ROOT keeps lowercasing independent of the device language.
        s = s.toLowerCase(Locale.ROOT);
        s = TASHKEEL_RE.matcher(s).replaceAll("");
        s = ALEF_RE.matcher(s).replaceAll("ا");
        // Character replacements run after lowercasing and diacritic removal so that variant
        // spellings share one key.
        s = s.replace('ى', 'ي').replace('ة', 'ه');
        // Punctuation becomes spaces, then runs of whitespace collapse and the ends are trimmed.
        s = PUNCT_RE.matcher(s).replaceAll(" ");
        s = SPACES_RE.matcher(s).replaceAll(" ");
        return s.trim();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Reads the stream to the end and closes it. */
    private static byte[] readAll(InputStream in) throws IOException {
        // Reads in 8 KB chunks; try-with-resources closes the caller's stream even on failure.
        try (InputStream input = in;
             ByteArrayOutputStream buf = new ByteArrayOutputStream()) {
            byte[] tmp = new byte[8192];
            int n;
            while ((n = input.read(tmp)) != -1) buf.write(tmp, 0, n);
            return buf.toByteArray();
        }
    }

    private static boolean readFromFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // Any failure, whether I/O or JSON, returns false and leaves the current maps
            // unchanged.
            applyPayload(readAll(fis));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Visible for tests: reset all in-memory state. */
    public static void resetForTest() {
        // Replaces the maps rather than clearing them, matching how loads publish new state.
        byId = new HashMap<>();
        byName = new HashMap<>();
        fetchedAt = 0;
        loading = false;
    }

    private static boolean truthy(Object v) {
        if (v == null || v == JSONObject.NULL) return false;
        if (v instanceof Boolean) return (Boolean) v;
        String s = String.valueOf(v);
        // Only true, the number or string 1 and any-case "true" count; 2 or 1.0 stringify to "2"
        // or "1.0" and are false.
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }
}
