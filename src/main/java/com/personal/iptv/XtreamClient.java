/*
 * Talks to an Xtream-style player_api.php endpoint for one server, user and password: it checks
 * the login, fetches categories, stream lists, details, series episodes and short EPG, and builds
 * playable stream and timeshift URLs. Every asynchronous call goes through request. It runs the
 * HTTP GET on a three-thread pool, parses the body as a JSON array or object, and posts either the
 * parsed value to a section-specific parser or a user-facing error line back to the main thread.
 * For live channels with merging on, media fetches the whole channel table once and folds
 * duplicate streams into multi-quality entries. It caches the result in static state for thirty
 * minutes per server and user, and resolve and resolveAll map raw ids onto those merged entries.
 */
package com.personal.iptv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class XtreamClient {
    /**
     * Guards mergedItems, mergeOwner and mergeAt as one unit, so a cache check never pairs a list
     * from one account with another account's owner or timestamp.
     */
    private static final Object MERGE_LOCK = new Object();
    /**
     * Static, so every XtreamClient instance shares one merged list; mergeOwner records which
     * server and user built it.
     */
    private static List<Models.MediaEntry> mergedItems;
    private static String mergeOwner = "";
    /**
     * Build time in milliseconds since the epoch; it stays zero until the first build.
     */
    private static long mergeAt;
    /**
     * Maps the base id and every variant id of a merged channel to the merged entry, and
     * single-stream channels to themselves. buildMerged rebuilds it wholesale, and resolve reads
     * it without MERGE_LOCK.
     */
    private static final Map<Integer, Models.MediaEntry> MERGED_BY_ID = new ConcurrentHashMap<>();
    public interface Callback<T> { void onSuccess(T value); void onError(String error); }
    /**
     * Its message is already a user-facing line, so request passes it through unchanged while
     * other exceptions get translated.
     */
    public static final class HttpError extends Exception { public HttpError(String message) { super(message); } }
    /**
     * Any exception thrown here, including a failed cast of the parsed value, is caught in request
     * and reported as a generic format error.
     */
    public interface JsonSuccess { void accept(Object value) throws JSONException; }
    public interface CallbackError { void accept(String error); }
    private final String server, username, password;
    /**
     * At most three requests run at once per client; further calls queue in submission order.
     */
    private final ExecutorService executor = newPool();
    /**
     * Idle pool threads end after a minute, so clients that are no longer used leave no threads.
     */
    private static ExecutorService newPool() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(3, 3, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
    /**
     * Every request result is posted through this handler, so callbacks from request always run on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public XtreamClient(String server, String username, String password) {
        String normalized = server.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) normalized = "http://" + normalized;
        this.server = normalized;
        this.username = username.trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        this.password = password;
    }

    /**
     * The empty path is the login call, whose object response carries user_info. LoginErrors
     * judges auth, status and connection counts, and a null result means the account is usable.
     * When user_info is missing, it gets null auth, empty status and zero counts.
     */
    public void validate(Callback<Boolean> callback) {
        request("", r -> {
            JSONObject user = ((JSONObject) r).optJSONObject("user_info");
            LoginErrors.Info info = LoginErrors.forXtreamUserInfo(user == null ? null : user.opt("auth"),
                user == null ? "" : user.optString("status", ""),
                user == null ? 0 : safeInt(user.opt("active_cons")),
                user == null ? 0 : safeInt(user.opt("max_connections")));
            // Success always reports true; every rejection goes through onError with a message
            // that includes a suggested action.
            if (info == null) callback.onSuccess(true);
            else callback.onError(withGuide(info));
        }, callback::onError);
    }

    public static String withGuide(LoginErrors.Info info) { return info.lineWithAction(); }
    /**
     * Hands back the raw login response object with no field checks.
     */
    public void accountInfo(Callback<JSONObject> callback) {
        request("", response -> callback.onSuccess((JSONObject) response), callback::onError);
    }

    public void categories(Models.Section section, Callback<List<Models.Category>> callback) {
        // Any section other than MOVIES or SERIES is treated as live.
        String action = section == Models.Section.MOVIES ? "get_vod_categories" : section == Models.Section.SERIES ? "get_series_categories" : "get_live_categories";
        request("&action=" + action, response -> {
            JSONArray array = (JSONArray) response;
            List<Models.Category> result = new ArrayList<>();
            HashMap<String, String> label = new HashMap<>();
            // Non-object entries are skipped, and a missing category_name gets a translated
            // fallback; label collects id to name for every raw category.
            for (int i = 0; i < array.length(); i++) { JSONObject o = array.optJSONObject(i); if (o == null) continue; Models.Category c = new Models.Category(o.optString("category_id"), o.optString("category_name", I18n.t("بدون اسم"))); result.add(c); label.put(c.id, c.name); }
            // دمج التصنيفات للبث المباشر فقط
            if (section != Models.Section.MOVIES && section != Models.Section.SERIES && AppSettings.mergeEnabled()) {
                // With merging on, live categories are converted to id/name pairs and replaced by
                // ChannelMerge's list. label keeps the raw names and adds the merged ones, so both
                // kinds of id map to a name.
                List<String[]> raw = new ArrayList<>();
                for (Models.Category c : result) raw.add(new String[]{c.id, c.name});
                List<ChannelMerge.Cat> merged = ChannelMerge.categories(raw);
                result = new ArrayList<>();
                for (ChannelMerge.Cat c : merged) { result.add(new Models.Category(c.id, c.name)); label.put(c.id, c.name); }
            }
            // اسم قسم لكل معرّف تصنيف
            Kids.NAMES.put(section == Models.Section.MOVIES || section == Models.Section.SERIES ? section : Models.Section.LIVE, label);
            callback.onSuccess(result);
        }, callback::onError);
    }

    public void media(Models.Section section, String categoryId, Callback<List<Models.MediaEntry>> callback) {
        // الدمج يطبَّق للبث المباشر فقط — الأفلام والمسلسلات لا تُدمج
        if (section != Models.Section.LIVE || !AppSettings.mergeEnabled()) {
            rawMedia(section, categoryId, callback);
            return;
        }
        // The cache key is server and username only, so a different password on the same account
        // reuses the cached list.
        String owner = server + "|" + username;
        synchronized (MERGE_LOCK) {
            // The cache lives 30*60*1000 = 1,800,000 ms. A hit is still delivered through
            // main.post, so the callback never runs inside this call.
            if (mergedItems != null && owner.equals(mergeOwner) && System.currentTimeMillis() - mergeAt < 30 * 60 * 1000L) {
                List<Models.MediaEntry> out = filterMerged(mergedItems, categoryId);
                main.post(() -> callback.onSuccess(out));
                return;
            }
        }
        // الدمج يُحسَب من جدول القنوات كاملًا (بدون category_id) مهما كان التصنيف المفتوح
        rawMedia(section, "", new Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> all) {
                List<Models.MediaEntry> merged;
                // Build and cache publication happen under one lock, so readers see the list, time
                // and owner of the same build.
                synchronized (MERGE_LOCK) { merged = buildMerged(all); mergedItems = merged; mergeAt = System.currentTimeMillis(); mergeOwner = owner; }
                callback.onSuccess(filterMerged(merged, categoryId));
            }
            @Override public void onError(String error) { callback.onError(error); }
        });
    }

    /** دمج خيوط القنوات المكررة في عناصر واحدة بجودات متعددة */
    private static List<Models.MediaEntry> buildMerged(List<Models.MediaEntry> raw) {
        List<ChannelMerge.Raw> in = new ArrayList<>();
        for (Models.MediaEntry m : raw) in.add(new ChannelMerge.Raw(m.id, m.name, m.extension, m.categoryId, m));
        Map<String, ChannelMerge.Group> groups = ChannelMerge.group(in);
        List<Models.MediaEntry> out = new ArrayList<>();
        MERGED_BY_ID.clear();
        for (ChannelMerge.Group g : groups.values()) {
            // source is the MediaEntry attached to each Raw above, so this is the first stream of
            // the group.
            Models.MediaEntry base = (Models.MediaEntry) g.first.source;
            if (g.variants.size() == 1) {
                // قناة بخيط واحد: تصنيفها الأصلي فقط
                base.cats = java.util.Collections.singletonList(base.categoryId);
                out.add(base);
                MERGED_BY_ID.put(base.id, base);
                continue;
            }
            Models.MediaEntry merged = new Models.MediaEntry(base.id, g.name, base.extension, base.type, base.rating, base.description,
                    base.imageUrl, base.catchupAvailable, base.catchupDays, base.epgChannelId, base.categoryId);
            merged.addedAt = base.addedAt;
            merged.adult = base.adult;
            merged.variants = g.variants;
            // The LinkedHashSet drops repeated categories and keeps first-seen order; variants in
            // categories 5, 7, 5 give cats [5, 7].
            java.util.LinkedHashSet<String> cats = new java.util.LinkedHashSet<>();
            for (ChannelMerge.Variant v : g.variants) cats.add(v.categoryId);
            merged.cats = new ArrayList<>(cats);
            out.add(merged);
            MERGED_BY_ID.put(base.id, merged);
            for (ChannelMerge.Variant v : g.variants) MERGED_BY_ID.put(v.id, merged);
        }
        return out;
    }

    /** حل معرّف خام إلى العنصر المدمج عند تفعيل الدمج */
    /** Drops the shared merged list, so the next load merges again (the merge setting changed, or caches were cleared). */
    public static void clearMergeCache() {
        synchronized (MERGE_LOCK) {
            mergedItems = null;
            mergeOwner = "";
            mergeAt = 0;
            MERGED_BY_ID.clear();
        }
    }
    public static Models.MediaEntry resolve(Models.MediaEntry m) {
        if (m != null && m.variants == null && "live".equals(m.type) && AppSettings.mergeEnabled()) {
            Models.MediaEntry hit = MERGED_BY_ID.get(m.id);
            if (hit != null) return hit;
        }
        return m;
    }

    /** حل لائحة كاملة مع إزالة التكرار */
    public static List<Models.MediaEntry> resolveAll(List<Models.MediaEntry> raw) {
        // When merging is off or nothing was merged yet, the same list instance is returned, not a
        // copy.
        if (!AppSettings.mergeEnabled() || MERGED_BY_ID.isEmpty()) return raw;
        List<Models.MediaEntry> out = new ArrayList<>();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        for (Models.MediaEntry m : raw) {
            Models.MediaEntry r = resolve(m);
            // Deduplicates by key() after resolving, so two variant ids of one channel collapse
            // into the merged entry at the position of the first.
            if (seen.add(r.key())) out.add(r);
        }
        return out;
    }

    /** فلترة العناصر المدمجة حسب تصنيف واحد أو قائمة مفصولة بفواصل */
    private static List<Models.MediaEntry> filterMerged(List<Models.MediaEntry> items, String categoryId) {
        // A blank category returns a copy of all items, so callers may modify the result without
        // touching the cache.
        if (categoryId == null || categoryId.isBlank()) return new ArrayList<>(items);
        // categoryId may list several ids; "3,9" keeps entries whose rawCategories contain 3 or 9,
        // and the break adds each entry once.
        java.util.HashSet<String> selected = new java.util.HashSet<>(java.util.Arrays.asList(categoryId.split(",")));
        List<Models.MediaEntry> out = new ArrayList<>();
        for (Models.MediaEntry m : items) for (String cat : m.rawCategories()) if (selected.contains(cat)) { out.add(m); break; }
        return out;
    }

    /** جلب الخيوط الخام (بدون دمج) */
    public void rawMedia(Models.Section section, String categoryId, Callback<List<Models.MediaEntry>> callback) {
        String action = section == Models.Section.MOVIES ? "get_vod_streams" : section == Models.Section.SERIES ? "get_series" : "get_live_streams";
        // category_id is appended, encoded, only when non-blank; an empty value asks the server
        // for every stream of the section.
        String path = "&action=" + action + (categoryId == null || categoryId.isBlank() ? "" : "&category_id=" + Uri.encode(categoryId));
        request(path, response -> {
            JSONArray array = (JSONArray) response;
            List<Models.MediaEntry> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i); if (o == null) continue;
                String type = section == Models.Section.MOVIES ? "movie" : section == Models.Section.SERIES ? "series" : "live";
                // Series use series_id and other sections stream_id; a missing id becomes 0.
                int id = o.optInt(section == Models.Section.SERIES ? "series_id" : "stream_id");
                String cover = o.optString(section == Models.Section.SERIES ? "cover" : "stream_icon");
                boolean catchup = parseBoolean(o.opt("tv_archive"));
                int archiveDays = parseInt(o.opt("tv_archive_duration"));
                String rating = o.optString("rating");
                // A blank or "0" rating falls back to rating_5based doubled onto a ten-point
                // scale: 3.75 gives "7.5". A zero or unparsable value leaves it empty.
                if (rating.isBlank() || "0".equals(rating)) {
                    double r5 = parseDouble(o.opt("rating_5based"));
                    rating = r5 > 0 ? String.format(Locale.ROOT, "%.1f", r5 * 2d) : "";
                }
                Models.MediaEntry entry = new Models.MediaEntry(id, o.optString("name"), o.optString("container_extension"), type, rating,
                        o.optString("plot"), cover, catchup, archiveDays, o.optString("epg_channel_id"), o.optString("category_id"));
                // added and is_adult are parsed leniently; bad values give 0 and false.
                entry.addedAt = parseLong(o.opt("added"));
                entry.adult = parseBoolean(o.opt("is_adult"));
                result.add(entry);
            }
            callback.onSuccess(result);
        }, callback::onError);
    }

    /**
     * Normalizes a series or movie info response into one flat object with fixed keys, trying
     * alternative field names in turn. The name comes from info for series and from movie_data for
     * movies.
     */
    public void details(boolean series, int id, Callback<JSONObject> callback) {
        String path = series ? "&action=get_series_info&series_id=" + id : "&action=get_vod_info&vod_id=" + id;
        request(path, response -> {
            JSONObject root = (JSONObject) response;
            JSONObject source = root.optJSONObject("info");
            JSONObject data = root.optJSONObject(series ? "info" : "movie_data");
            JSONObject out = new JSONObject();
            if (source != null) {
                // Each optString fallback applies only when the earlier key is absent, so a
                // present but empty plot is kept as empty.
                out.put("plot", source.optString("plot", source.optString("description")));
                out.put("cast", source.optString("cast", source.optString("actors")));
                out.put("director", source.optString("director"));
                out.put("genre", source.optString("genre"));
                out.put("duration", source.optString("duration", source.optString("episode_run_time")));
                out.put("releasedate", source.optString("releasedate", source.optString("releaseDate", source.optString("release_date"))));
                out.put("rating", source.optString("rating", source.optString("rating_5based")));
                out.put("image", source.optString("movie_image", source.optString("cover", source.optString("cover_big"))));
                out.put("youtube", source.optString("youtube_trailer"));
                // أول عنصر من backdrop_path للخلفية
                JSONArray bd = source.optJSONArray("backdrop_path");
                // Only the first backdrop_path element is used; a missing or empty array gives "".
                out.put("backdrop", bd != null && bd.length() > 0 ? bd.optString(0) : "");
            }
            if (data != null) out.put("name", data.optString("name"));
            callback.onSuccess(out);
        }, callback::onError);
    }

    public void seriesEpisodes(int seriesId, Callback<List<Models.MediaEntry>> callback) {
        request("&action=get_series_info&series_id=" + seriesId, response -> {
            JSONObject root = (JSONObject) response;
            // episodes is normally an object keyed by season, read in the object's key order.
            JSONObject episodes = root.optJSONObject("episodes");
            List<Models.MediaEntry> result = new ArrayList<>();
            if (episodes != null) {
                Iterator<String> seasons = episodes.keys();
                while (seasons.hasNext()) {
                    String season = seasons.next();
                    // A season whose value is not an array yields null and adds nothing.
                    appendEpisodes(episodes.optJSONArray(season), season, result);
                }
            } else {
                // بعض الخوادم ترجع الحلقات مصفوفة مباشرة لا قاموس مواسم
                appendEpisodes(root.optJSONArray("episodes"), "", result);
            }
            callback.onSuccess(result);
        }, callback::onError);
    }

    private void appendEpisodes(JSONArray array, String season, List<Models.MediaEntry> result) {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i); if (o == null) continue;
            // A missing episode_num falls back to the 1-based position in the array.
            String num = o.optString("episode_num", String.valueOf(i + 1));
            // Season "2" and episode "5" give the prefix "S2 E5 — ".
            String prefix = season.isBlank() ? "" : "S" + season + " E" + num + " — ";
            JSONObject info = o.optJSONObject("info");
            Models.MediaEntry episode = new Models.MediaEntry(o.optInt("id"), prefix + o.optString("title", I18n.t("حلقة ") + num), o.optString("container_extension"), "episode",
                    info == null ? "" : info.optString("rating"), info == null ? "" : info.optString("plot"), info == null ? "" : info.optString("movie_image", info.optString("cover_big")));
            episode.seasonKey = season;
            // episodeIndex parses episode_num itself, so a missing or non-integer value gives 0,
            // not the position fallback above.
            episode.episodeIndex = parseInt(o.opt("episode_num"));
            result.add(episode);
        }
    }

    public void shortEpg(int streamId, int limit, Callback<List<Models.EpgEntry>> callback) {
        // The limit is clamped to at least 1.
        String path = "&action=get_short_epg&stream_id=" + streamId + "&limit=" + Math.max(1, limit);
        request(path, response -> callback.onSuccess(epgList(response)),
                callback::onError);
    }

    /**
     * نسخة متزامنة من shortEpg (تُستدعى من خيط خلفية)،
     * ترجع قائمة فارغة عند الفشل.
     */
    public List<Models.EpgEntry> shortEpgBlocking(int streamId, int limit) {
        // Builds the same URL and headers as request, but runs on the calling thread; on the main
        // thread the network call fails, and the catch turns that into an empty list.
        HttpURLConnection conn = null;
        try {
            String path = "&action=get_short_epg&stream_id=" + streamId + "&limit=" + Math.max(1, limit);
            String api = server + "/player_api.php?username=" + Uri.encode(username)
                    + "&password=" + Uri.encode(password) + path;
            conn = (HttpURLConnection) new URL(api).openConnection();
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "HookshaIPTV/3.1");
            // Only status 200 is accepted; any other code yields an empty list without reading the
            // body.
            if (conn.getResponseCode() != 200) return new ArrayList<>();
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String next;
                while ((next = reader.readLine()) != null) body.append(next);
            }
            String text = body.toString().trim();
            // A body starting with '[' is parsed as an array and anything else as an object;
            // invalid JSON throws and ends in the empty list.
            return epgList(text.startsWith("[") ? new JSONArray(text) : new JSONObject(text));
        } catch (Exception ignored) {
            return new ArrayList<>();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Orders EPG entries by ascending start time in seconds.
     */
    private static int compareStart(Models.EpgEntry a, Models.EpgEntry b) {
        return Long.compare(a.startEpochSeconds, b.startEpochSeconds);
    }

    /**
     * Runs on an executor thread in a fixed order: connect, read the body, map non-2xx status to
     * an HttpError, reject HTML, parse JSON, then post to success. Every failure along the way
     * ends as one error line posted to the main thread.
     */
    private void request(String path, JsonSuccess success, CallbackError error) {
        executor.execute(() -> {
            HttpURLConnection conn = null;
            try {
                // Credentials are URL-encoded, and path is appended verbatim, so callers must
                // encode any values inside it.
                String api = server + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + path;
                conn = (HttpURLConnection) new URL(api).openConnection();
                conn.setConnectTimeout(12000);
                conn.setReadTimeout(20000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "HookshaIPTV/3.1");
                int status = conn.getResponseCode();
                // Non-2xx responses read the error stream, which may be null; the read below is
                // skipped in that case.
                InputStream stream = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
                StringBuilder body = new StringBuilder();
                if (stream != null) try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }
                if (status < 200 || status >= 300) {
                    // The message comes from the HTTP status alone, not from the error body.
                    LoginErrors.Info info = LoginErrors.forHttpStatus(status);
                    throw new HttpError(info.lineWithAction());
                }
                String text = body.toString().trim();
                // A body that opens with a doctype or html tag is reported through the playlist
                // error text rather than sent to the JSON parser.
                if (looksLikeHtml(text)) throw new HttpError(LoginErrors.forPlaylist(0, true).lineWithAction());
                Object parsed = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
                main.post(() -> {
                    // Parsing happened off the main thread; only the section-specific conversion
                    // runs here, and any exception it throws becomes the generic format error.
                    try { success.accept(parsed); } catch (Exception e) { error.accept(I18n.t("صيغة رد السيرفر غير متوقعة")); }
                });
            } catch (Exception ex) {
                // HttpError messages pass through as they are. Other exceptions are classified by
                // class name and message, and then adjusted by whether the internet connection is
                // up.
                String safe = ex instanceof HttpError ? ex.getMessage()
                        : LoginErrors.forNetFailure(
                                LoginErrors.forException(ex.getClass().getSimpleName(), ex.getMessage()),
                                Net.internetUp()).lineWithAction();
                // المسار الفارغ هو طلب تسجيل الدخول
                ErrorLog.log(path.isEmpty() ? "API login" : "API " + path.replaceAll(".*action=([a-z_]+).*", "$1"), safe);
                main.post(() -> error.accept(safe));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /**
     * Chooses the URL segment (series for episodes, movie, otherwise live) and, for merged
     * channels, takes the id and extension from the selected variant.
     */
    public String streamUrl(Models.MediaEntry item) {
        String type = item.isEpisode() ? "series" : "movie".equals(item.type) ? "movie" : "live";
        int id = item.id; String extension = item.extension;
        if (item.variants != null && !item.variants.isEmpty()) {
            // اختيار جودة عندما يكون الفهرس الحالي غير صالح
            if (item.vi < 0 || item.vi >= item.variants.size()) item.vi = pickVariant(item);
            ChannelMerge.Variant v = item.variants.get(item.vi);
            id = v.id;
            // A variant with a blank extension keeps the base entry's extension.
            if (v.extension != null && !v.extension.isBlank()) extension = v.extension;
        }
        // The result has the form server/type/user/password/id.extension, with user, password and
        // extension encoded.
        return server + "/" + type + "/" + Uri.encode(username) + "/" + Uri.encode(password) + "/" + id + "." + Uri.encode(extension);
    }

    /** الجودة المناسبة للعنصر حسب الإعدادات وعرض النطاق */
    public static int pickVariant(Models.MediaEntry item) {
        // Uses the quality preference for this channel name and the current bandwidth setting from
        // AppSettings.
        return ChannelMerge.pick(item.variants, AppSettings.qualityFor(item.name), AppSettings.bw);
    }

    public String catchupUrl(int streamId, String startEpoch, int minutes) {
        String start = startEpoch == null ? "" : startEpoch.trim();
        // A start of at least 16 characters with a space or 'T' at index 10 becomes the first ten
        // characters, a colon, then characters 11–15 with colons turned into dashes. Other values
        // pass through trimmed, and null becomes "".
        if (start.length() >= 16 && (start.charAt(10) == ' ' || start.charAt(10) == 'T')) {
            start = start.substring(0, 10) + ":" + start.substring(11, 16).replace(':', '-');
        }
        return server + "/timeshift/" + Uri.encode(username) + "/" + Uri.encode(password)
                + "/" + Math.max(1, minutes) + "/" + start + "/" + streamId + ".ts";
    }

    /**
     * Accepts "1" or "true" in any case; numbers and Booleans are compared by their string form,
     * so 1 and true count, while null and JSON null give false.
     */
    private static boolean parseBoolean(Object value) {
        if (value == null || value == JSONObject.NULL) return false;
        String raw = String.valueOf(value);
        return "1".equals(raw) || "true".equalsIgnoreCase(raw);
    }
    /**
     * Failures give 0; "3.0" is not an integer and also gives 0.
     */
    private static int parseInt(Object value) { try { return Integer.parseInt(String.valueOf(value)); } catch (Exception e) { return 0; } }
    /**
     * Values above 100,000,000,000 are taken as milliseconds and divided by 1000, so
     * 5,000,000,000,000 becomes 5,000,000,000.
     */
    private static long parseEpoch(Object value) { long out = parseLong(value); return out > 100_000_000_000L ? out / 1000L : out; }
    private static double parseDouble(Object value) { try { return Double.parseDouble(String.valueOf(value)); } catch (Exception e) { return 0d; } }

    private static List<Models.EpgEntry> epgList(Object response) {
        // An object response uses epg_list when present, else epg_listings; an array response is
        // used as it is.
        JSONArray source = response instanceof JSONObject
                ? ((JSONObject) response).optJSONArray(((JSONObject) response).has("epg_list") ? "epg_list" : "epg_listings")
                : (JSONArray) response;
        List<Models.EpgEntry> result = new ArrayList<>();
        if (source == null) return result;
        for (int i = 0; i < source.length(); i++) {
            JSONObject o = source.optJSONObject(i); if (o == null) continue;
            long start = parseEpoch(o.opt("start_timestamp")), stop = parseEpoch(o.opt("stop_timestamp"));
            // Entries are dropped only when both times are positive and stop is not after start;
            // entries with a missing time (0) are kept.
            if (stop > 0 && start > 0 && stop <= start) continue;
            result.add(new Models.EpgEntry(decodeText(o.optString("title")), decodeText(o.optString("description")),
                    start, stop, parseBoolean(o.opt("has_archive")), o.optString("start")));
        }
        // Results are returned sorted by start time, whatever order the server used.
        Collections.sort(result, XtreamClient::compareStart);
        return result;
    }

    /**
     * Tries Base64 first and keeps the decoded text only if it is non-empty, has no replacement
     * character and is more than 80% printable; otherwise the original string is returned.
     */
    private static String decodeText(String value) {
        if (value == null || value.isBlank()) return "";
        try {
            byte[] bytes = Base64.decode(value, Base64.DEFAULT);
            String decoded = new String(bytes, StandardCharsets.UTF_8).trim();
            if (!decoded.isEmpty() && decoded.indexOf('\uFFFD') < 0 && printableRatio(decoded) > .8) return decoded;
        } catch (Exception ignored) { }
        return value;
    }
    /**
     * Counts characters that are not non-whitespace control codes; 10 characters with one such
     * code give 0.9, and an empty string gives 0.
     */
    private static double printableRatio(String value) {
        int ok = 0; for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i); if (Character.isISOControl(c) && !Character.isWhitespace(c)) continue; ok++;
        }
        return value.isEmpty() ? 0 : (double) ok / value.length();
    }
    private static boolean looksLikeHtml(String text) {
        // Case-insensitive check on the trimmed start; null is treated as empty and so is not
        // HTML.
        String lower = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("<!doctype") || lower.startsWith("<html");
    }
    /**
     * Same lenient parse as parseInt: any failure gives 0.
     */
    private static int safeInt(Object value) { try { return Integer.parseInt(String.valueOf(value)); } catch (Exception e) { return 0; } }
    /**
     * Any failure, including a decimal or null, gives 0.
     */
    private static long parseLong(Object value) { try { return Long.parseLong(String.valueOf(value)); } catch (Exception e) { return 0L; } }
}
