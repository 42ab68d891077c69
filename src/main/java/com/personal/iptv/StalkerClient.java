/*
 * Talks to a set-top-box style portal over HTTP. Each public operation queues work on a two-thread
 * pool and first makes sure a session token exists by handshaking. It then sends query-string
 * requests through call, which tries a remembered loader path and otherwise probes a fixed list of
 * paths. Responses are parsed as JSON, unwrapped from their "js" field and mapped into category
 * and media models, with list requests paged through get_ordered_list up to a cap. Every entry
 * built from a list stores its "cmd" in a shared cache under the entry's key, so streamUrl only
 * works for entries that media or episodes returned earlier.
 */
package com.personal.iptv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * عميل Stalker/MAG Portal.
 *
 * دورة الحياة:
 * 1) handshake → يحصل على توكن
 * 2) validate → get_profile
 * 3) categories → قائمة تصنيفات (get_categories للأفلام والمسلسلات، get_genres للبث)
 * 4) media / episodes / details → get_ordered_list، ويُحفظ cmd لكل عنصر
 * 5) streamUrl → itv create_link بالـ cmd المحفوظ (مع حذف بادئة "ffmpeg " إن وُجدت)
 */
final class StalkerClient {

    /**
     * Sent on every request by headers(), together with X_USER_AGENT, so the portal sees a
     * set-top-box client.
     */
    static final String USER_AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    static final String X_USER_AGENT = "Model: MAG250; Link: WiFi";

    /**
     * Raw HTTP result from a Fetcher; rawCall rejects any code outside 200–299 before it looks at
     * the body.
     */
    public static final class Response {
        final int code;
        final String body;
        public Response(int code, String body) { this.code = code; this.body = body; }
    }

    /** واجهة حقن الشبكة (الافتراضي HttpURLConnection). */
    public interface Fetcher {
        /**
         * Implementations return the status and body instead of throwing on non-2xx codes, because
         * rawCall does the status check itself.
         */
        Response fetch(String url, Map<String, String> headers) throws IOException;
    }

    /**
     * Each public operation ends with exactly one of these two calls.
     */
    public interface Callback<T> {
        void onSuccess(T value);
        void onError(String message);
    }

    /**
     * Upper bounds on the items orderedListBlocking collects per listing; tvCap selects CAP_TV,
     * and MAX_PAGES separately limits how many page requests are made.
     */
    private static final int CAP_TV = 60000;       // 60K (Performance Scaling)
    private static final int CAP_DEFAULT = 200000; // 200K (Default)
    private static final int MAX_PAGES = 500;

    private final String base;
    private final String mac;
    private final String timezone;
    private final boolean tvCap;
    private final Fetcher fetcher;
    /**
     * Two threads let up to two operations run at once; they share token, loaderPath and cmdCache,
     * which is why those are volatile or concurrent.
     */
    private final ExecutorService worker = newWorker();

    /** Idle pool threads end after a short wait and are recreated on the next queued task. */
    private static ExecutorService newWorker() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
    private final Executor callbackExecutor;
    /**
     * Maps an entry's key to the portal cmd string; mapMedia and episodes fill it, streamUrl reads
     * it, and nothing removes entries. Every client of the process shares it, so the Player's own
     * client finds the cmd of a channel that Home's client listed.
     */
    private static final Map<String, String> cmdCache = new ConcurrentHashMap<>();

    /**
     * Empty means no session yet: ensureTokenBlocking handshakes, and headers() leaves out the
     * Authorization header.
     */
    private volatile String token = "";
    
    // مسارات المعالج (Loader Paths) التي تُجرَّب بالترتيب
    private static final String[] LOADER_PATHS = {
        "/portal.php", "/c/portal.php", "/stalker_portal/server/load.php", "/stalker_portal/c/portal.php"
    };
    /**
     * Null until some call succeeds, or after the remembered path fails; call then probes
     * LOADER_PATHS in order.
     */
    private volatile String loaderPath = null;

    public StalkerClient(String baseUrl, String macAddress, String timeZone, boolean tvPerformanceScaling) {
        this(baseUrl, macAddress, timeZone, tvPerformanceScaling, null, null);
    }

    public StalkerClient(String baseUrl, String macAddress, String timeZone, boolean tvPerformanceScaling,
                         Fetcher customFetcher, Executor callbackExecutor) {
        String normalized = baseUrl == null ? "" : baseUrl.trim();
        while (normalized.endsWith("/")) normalized = normalized.substring(0, normalized.length() - 1);
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://")) {
            normalized = "http://" + normalized;
        }
        this.base = normalized;
        this.mac = normalizeMac(macAddress);
        // A null or empty timezone falls back to a fixed default that headers() sends in the
        // cookie.
        this.timezone = (timeZone == null || timeZone.isEmpty()) ? "Europe/Kiev" : timeZone;
        this.tvCap = tvPerformanceScaling;
        this.fetcher = customFetcher != null ? customFetcher : StalkerClient::defaultFetch;
        // Runnable::run means callbacks run on the worker thread; pass another executor to deliver
        // them elsewhere.
        this.callbackExecutor = callbackExecutor != null ? callbackExecutor : Runnable::run;
    }

    /**
     * Uppercases first so lowercase hex survives the filter, then keeps only hex digits. Example:
     * "00-1a-79-aa-bb-cc" becomes "001A79AABBCC" and then "00:1A:79:AA:BB:CC". Any other digit
     * count returns the input only uppercased, and null returns "".
     */
    public static String normalizeMac(String value) {
        String clean = (value == null ? "" : value).toUpperCase(Locale.ROOT).replaceAll("[^0-9A-F]", "");
        if (clean.length() != 12) return value == null ? "" : value.toUpperCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 12; i += 2) {
            if (i > 0) out.append(':');
            out.append(clean, i, i + 2);
        }
        return out.toString();
    }

    /**
     * Read-only views of session state; loaderPathUsed returns null until a request succeeds.
     */
    public String tokenValue() { return token; }
    public String loaderPathUsed() { return loaderPath; }
    public int cmdCacheSize() { return cmdCache.size(); }

    // ------------------------------------------------------------------
    // دورة الحياة: handshake → validate/profile → categories → list
    // ------------------------------------------------------------------

    public void validate(Callback<Boolean> callback) {
        // Success means both the handshake and get_profile returned a 2xx, parseable JSON reply;
        // the profile content itself is never inspected.
        worker.execute(() -> {
            try {
                // 1. طلب التوكن (handshake)
                ensureTokenBlocking();
                
                // 2. التحقق من صلاحية الاشتراك (get_profile)
                call(queryParams("type", "stb", "action", "get_profile", "hd", "1", "not_valid_token", "0"));
                
                callbackExecutor.execute(() -> callback.onSuccess(true));
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.onError(message(e)));
            }
        });
    }

    /**
     * For SERIES any failure, network errors included, is reported as an empty list; the other
     * sections pass the error to onError.
     */
    public void categories(Models.Section section, Callback<List<Models.Category>> callback) {
        worker.execute(() -> {
            try {
                ensureTokenBlocking();
                List<Models.Category> categories = categoriesBlocking(section);
                callbackExecutor.execute(() -> callback.onSuccess(categories));
            } catch (Exception e) {
                if (section == Models.Section.SERIES) {
                    // تجاهل خطأ المسلسلات وإرجاع قائمة فارغة
                    callbackExecutor.execute(() -> callback.onSuccess(new ArrayList<>()));
                } else {
                    callbackExecutor.execute(() -> callback.onError(message(e)));
                }
            }
        });
    }

    /**
     * Same error policy as categories: a SERIES failure yields an empty list and never reaches
     * onError.
     */
    public void media(Models.Section section, String categoryId, Callback<List<Models.MediaEntry>> callback) {
        worker.execute(() -> {
            try {
                ensureTokenBlocking();
                List<Models.MediaEntry> entries = mediaBlocking(section, categoryId);
                callbackExecutor.execute(() -> callback.onSuccess(entries));
            } catch (Exception e) {
                if (section == Models.Section.SERIES) {
                    // تجاهل خطأ المسلسلات وإرجاع قائمة فارغة
                    callbackExecutor.execute(() -> callback.onSuccess(new ArrayList<>()));
                } else {
                    callbackExecutor.execute(() -> callback.onError(message(e)));
                }
            }
        });
    }

    /**
     * Takes only the first element of "data". When it is missing, an empty object makes every
     * field "", so callers always get the same keys; "backdrop" is always empty.
     */
    public void details(boolean isSeries, int movieId, Callback<JSONObject> callback) {
        worker.execute(() -> {
            try {
                ensureTokenBlocking();
                String type = isSeries ? "series" : "vod";
                Object payload = call(queryParams("type", type, "action", "get_ordered_list", "movie_id", String.valueOf(movieId)));
                // A reply that is not an object, such as an array, is treated as having no data.
                JSONArray data = payload instanceof JSONObject ? ((JSONObject)payload).optJSONArray("data") : null;
                JSONObject item = (data != null && data.length() > 0) ? data.optJSONObject(0) : new JSONObject();
                
                JSONObject result = new JSONObject();
                result.put("plot", item.optString("description"));
                result.put("cast", item.optString("actors"));
                result.put("director", item.optString("director"));
                result.put("genre", item.optString("genres_str"));
                result.put("duration", item.optString("time"));
                result.put("year", item.optString("year"));
                result.put("rating", item.optString("rating_imdb"));
                String screenshot = item.optString("screenshot_uri");
                result.put("image", screenshot);
                result.put("backdrop", "");
                
                callbackExecutor.execute(() -> callback.onSuccess(result));
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.onError(message(e)));
            }
        });
    }

    /**
     * The cache lookup runs on the caller's thread; on a miss, onError is invoked immediately
     * there, not through callbackExecutor.
     */
    public void streamUrl(Models.MediaEntry entry, Callback<String> callback) {
        String cmd = cmdCache.get(entry.key());
        if (cmd == null) {
            callback.onError("no cmd cached for " + entry.key());
            return;
        }
        worker.execute(() -> {
            try {
                ensureTokenBlocking();
                String url = resolveStreamUrl(cmd);
                callbackExecutor.execute(() -> callback.onSuccess(url));
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.onError(message(e)));
            }
        });
    }

    public void episodes(int seriesId, Callback<List<Models.MediaEntry>> callback) {
        worker.execute(() -> {
            try {
                ensureTokenBlocking();
                // Sends no "p" parameter, so only the portal's default page of episodes is read,
                // unlike media, which pages.
                Object payload = call(queryParams("type", "series", "action", "get_ordered_list", "movie_id", String.valueOf(seriesId)));
                JSONArray data = payload instanceof JSONObject ? ((JSONObject)payload).optJSONArray("data") : null;
                List<Models.MediaEntry> entries = new ArrayList<>();
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item == null) continue;
                        
                        // ترتيب وتنسيق العنوان والموسم (Season/Episode)
                        String epNumStr = item.optString("episode_num", String.valueOf(i + 1));
                        String prefix = "";
                        if (item.has("episode_num")) {
                            prefix = "S" + item.optString("season_num", "") + " E" + epNumStr + " \u2014 ";
                        }
                        String name = prefix + nonBlank(item.optString("name"), item.optString("title"));

                        Models.MediaEntry episode = new Models.MediaEntry(
                                parseInt(item.opt("id")),
                                name,
                                "mp4",
                                "episode",
                                "",
                                item.optString("description"),
                                item.optString("screenshot_uri")
                        );
                        episode.seriesId = seriesId;
                        String cmd = item.optString("cmd", "");
                        // Episodes without a cmd are not cached, so streamUrl on them reports that
                        // no cmd is cached.
                        if (!cmd.isEmpty()) cmdCache.put(episode.key(), cmd);
                        entries.add(episode);
                    }
                }
                callbackExecutor.execute(() -> callback.onSuccess(entries));
            } catch (Exception e) {
                callbackExecutor.execute(() -> callback.onError(message(e)));
            }
        });
    }

    /**
     * Exceptions that LoginErrors classifies as network errors are formatted through it; otherwise
     * the exception's own message is used, or an I18n text when the message is null.
     */
    private static String message(Exception e) {
        if (LoginErrors.isNetwork(e)) {
            return LoginErrors.forException(e.getClass().getSimpleName(), e.getMessage()).line();
        }
        return e.getMessage() == null
                ? I18n.t("\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0628\u0648\u0627\u0628\u0629")
                : e.getMessage();
    }

    /**
     * Expects the unwrapped payload to be a JSON array; an object or primitive reply yields an
     * empty list rather than an error.
     */
    private List<Models.Category> categoriesBlocking(Models.Section section) throws Exception {
        Object payload;
        if (section == Models.Section.MOVIES) {
            payload = call(queryParams("type", "vod", "action", "get_categories"));
        } else if (section == Models.Section.SERIES) {
            payload = call(queryParams("type", "series", "action", "get_categories"));
        } else {
            payload = call(queryParams("type", "itv", "action", "get_genres"));
        }
        JSONArray items = payload instanceof JSONArray ? (JSONArray) payload : null;
        List<Models.Category> categories = new ArrayList<>();
        if (items == null) return categories;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            // بعض البوابات تستخدم category_id بدل id
            String id = item.has("id") ? item.optString("id") : item.optString("category_id");
            if ("*".equals(id)) continue; // بند "الكل" غير صالح للطلب
            // The title falls back to "name" when "title" is missing or empty.
            categories.add(new Models.Category(id, nonBlank(item.optString("title"), item.optString("name"))));
        }
        return categories;
    }

    private List<Models.MediaEntry> mediaBlocking(Models.Section section, String categoryId) throws Exception {
        String type;
        if (section == Models.Section.MOVIES) {
            type = "vod";
        } else if (section == Models.Section.SERIES) {
            type = "series";
        } else {
            type = "itv";
        }
        // Live channels are filtered by the "genre" parameter; movies and series by "category".
        String categoryKey = section == Models.Section.LIVE ? "genre" : "category";
        List<JSONObject> items = orderedListBlocking(type, categoryKey, categoryId);
        List<Models.MediaEntry> entries = new ArrayList<>();
        for (JSONObject item : items) entries.add(mapMedia(section, item));
        return entries;
    }

    private Models.MediaEntry mapMedia(Models.Section section, JSONObject item) {
        String type = section == Models.Section.MOVIES ? "movie" : (section == Models.Section.SERIES ? "series" : "live");
        int id = parseInt(item.opt("id"));
        String cmd = item.optString("cmd", "");
        // The thumbnail is the first non-empty value of screenshot_uri, then logo, then cover.
        String thumb = nonBlank(item.optString("screenshot_uri"), nonBlank(item.optString("logo"), item.optString("cover")));
        // The category id is read from category_id, else genre_id, else tv_genre_id, whichever key
        // exists first.
        String categoryId = item.has("category_id") ? item.optString("category_id") : item.optString(item.has("genre_id") ? "genre_id" : "tv_genre_id");
        // Live entries are always "ts"; otherwise "mkv" if the cmd contains ".mkv" anywhere,
        // ignoring case, else "mp4".
        String extension = "live".equals(type) ? "ts" : (cmd.toLowerCase(Locale.ROOT).contains(".mkv") ? "mkv" : "mp4");
        Models.MediaEntry entry = new Models.MediaEntry(
                id,
                item.optString("name"),
                extension,
                type,
                nonBlank(item.optString("rating_imdb"), item.optString("rating")),
                nonBlank(item.optString("description"), item.optString("plot")),
                thumb,
                false,
                0,
                "",
                categoryId
        );
        if (!cmd.isEmpty()) cmdCache.put(entry.key(), cmd);
        return entry;
    }

    /** create_link بالـ cmd المحفوظ؛ يُحذف ما قبل أول مسافة إن بدأ الرد بـ "ffmpeg ". */
    private String resolveStreamUrl(String cmd) throws Exception {
        Object payload = call(queryParams("type", "itv", "action", "create_link", "cmd", cmd));
        String link = payload instanceof JSONObject ? ((JSONObject)payload).optString("cmd", "") : "";
        if (link.toLowerCase(Locale.ROOT).startsWith("ffmpeg ")) link = link.substring(link.indexOf(' ') + 1);
        return link;
    }

    // ------------------------------------------------------------------
    // المعالج الموحد، التوكن، الجلب الصفحي
    // ------------------------------------------------------------------
    private Object call(Map<String, String> extraParams) throws Exception {
        // Reads the volatile field once, so a concurrent reset cannot change which path is tried.
        String saved = loaderPath;
        if (saved != null) {
            try {
                return rawCall(saved, extraParams);
            } catch (Exception e) {
                // After the remembered path fails, probing restarts from the first path, including
                // that same path, so one request may be sent up to five times.
                loaderPath = null; // إعادة المسح إذا فشل المسار المحفوظ
            }
        }
        Exception lastError = null;
        for (String path : LOADER_PATHS) {
            try {
                Object res = rawCall(path, extraParams);
                // The first path that gives a 2xx, parseable reply is remembered for later calls.
                loaderPath = path;
                return res;
            } catch (Exception e) {
                lastError = e;
            }
        }
        // The rethrown error is the one from the last path in the list, not the first failure.
        throw lastError != null ? lastError : new Exception("no loader path worked");
    }

    private Object rawCall(String path, Map<String, String> extraParams) throws Exception {
        // qs always starts with JsHttpRequest=1-xml, so the "?" is never followed by an empty
        // query.
        String url = base + path + "?" + qs(extraParams);
        Response response = fetcher.fetch(url, headers());
        if (response.code < 200 || response.code >= 300) {
            throw new Exception("HTTP " + response.code);
        }
        String raw = response.body == null ? "" : response.body.trim();
        if (raw.isEmpty()) throw new Exception("empty response");
        // A body starting with "[" is parsed as an array, anything else as an object; non-JSON
        // throws, which call counts as a failure of that path.
        Object parsed = raw.startsWith("[") ? new JSONArray(raw) : new JSONObject(raw);
        // The "js" value may be an object, an array or a primitive, so every caller checks its
        // type with instanceof.
        if (parsed instanceof JSONObject && ((JSONObject) parsed).has("js")) {
            return ((JSONObject) parsed).opt("js");
        }
        return parsed;
    }

    /** يجري handshake عند غياب التوكن. */
    private void ensureTokenBlocking() throws Exception {
        // Handshakes only while the token is empty; nothing in this class clears it, so one token
        // serves the client's lifetime.
        if (token.isEmpty()) {
            handshakeBlocking();
        }
    }

    private void handshakeBlocking() throws Exception {
        // Sends the current token, which is empty the first time. If the reply has no token, it
        // stays empty and the next operation handshakes again.
        Object payload = call(queryParams("type", "stb", "action", "handshake", "token", token));
        if (payload instanceof JSONObject) {
            String received = ((JSONObject)payload).optString("token", "");
            if (!received.isEmpty()) token = received;
        }
    }

    /**
     * Rebuilt for every request so the newest token is included; the handshake itself goes out
     * without Authorization because the token is still empty.
     */
    private Map<String, String> headers() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", USER_AGENT);
        headers.put("X-User-Agent", X_USER_AGENT);
        headers.put("Cookie", "mac=" + mac + "; stb_lang=en; timezone=" + timezone);
        if (!token.isEmpty()) headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    private List<JSONObject> orderedListBlocking(String type, String categoryKey, String categoryId) throws Exception {
        // The loop stops at the reported total, the cap, MAX_PAGES or an empty page. With
        // total_items 40 and pages of 14, pages 1–3 give 42 items and stop. Without total_items,
        // total equals the items so far plus this page, so a single page is read.
        int cap = tvCap ? CAP_TV : CAP_DEFAULT;
        List<JSONObject> all = new ArrayList<>();
        long total = Long.MAX_VALUE;
        int page = 1;
        while (all.size() < total && all.size() < cap && page <= MAX_PAGES) {
            Map<String, String> params = queryParams("type", type, "action", "get_ordered_list", "p", String.valueOf(page));
            if (categoryId != null && !categoryId.isEmpty()) params.put(categoryKey, categoryId);
            Object payload = call(params);
            JSONArray data = null;
            JSONObject dataObject = payload instanceof JSONObject ? (JSONObject) payload : null;
            if (dataObject != null) data = dataObject.optJSONArray("data");
            else if (payload instanceof JSONArray) data = (JSONArray) payload;
            total = dataObject != null && dataObject.has("total_items") ? dataObject.optLong("total_items") : all.size() + (data == null ? 0 : data.length());
            if (data == null || data.length() == 0) break;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) all.add(item);
            }
            page++;
        }
        // The last page can push the count past the cap, so the list is trimmed; the trimmed
        // result is a subList view of the full list.
        return all.size() > cap ? all.subList(0, cap) : all;
    }

    /**
     * Reads arguments as key/value pairs in order; a trailing odd key is dropped and a repeated
     * key keeps the last value.
     */
    private Map<String, String> queryParams(String... keyValues) {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        return params;
    }

    /**
     * Keys and values are URL-encoded as UTF-8, so a space becomes "+" and a cmd containing "&"
     * cannot split the query.
     */
    private static String qs(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder out = new StringBuilder("JsHttpRequest=1-xml");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            out.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return out.toString();
    }

    /**
     * A missing value arrives as null and becomes "null", so it returns 0; decimals and other
     * non-integers also give 0.
     */
    private static int parseInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns a unless it is null or empty; whitespace-only text counts as present.
     */
    private static String nonBlank(String a, String b) {
        return a == null || a.isEmpty() ? (b == null ? "" : b) : a;
    }

    /**
     * Connect and read timeouts are 12 s and 20 s. The error stream is read for non-2xx codes so
     * the body is still returned, and readLine drops line breaks, which leaves JSON parsing
     * unchanged.
     */
    private static Response defaultFetch(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = connection.getResponseCode();
            InputStream stream = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            StringBuilder body = new StringBuilder();
            if (stream != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) body.append(line);
                }
            }
            return new Response(code, body.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
