/*
 * Fetches a playlist over HTTP and streams it line by line into a Result. load opens the
 * connection, checks the status and hands the body to parse. parse walks the lines and keeps one
 * Pending between each #EXTINF and the URL line after it. Each accepted entry is classified by
 * classify, given an extension by extensionOf and a sequential id, then filed into one of three
 * section lists with its URL indexed by MediaEntry.key(). Tag attributes come from parseAttrs,
 * which both the header and #EXTINF lines share, and checked I/O failures leave load undeclared
 * through sneakyThrow.
 */
package com.personal.iptv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Downloads a remote {@code .m3u} / {@code .m3u8} playlist and converts it into the
 * same category/item model used by the Live / Movies / Series tabs.
 *
 * <p>Parsing rules (the user supplies only a URL):
 * <ul>
 *   <li>The {@code #EXTM3U} header may carry {@code url-tvg} / {@code x-tvg-url},
 *       which becomes the EPG URL.</li>
 *   <li>Each {@code #EXTINF} line gives the display name (after the first comma outside
 *       quotes, else {@code tvg-name}), a logo ({@code tvg-logo}), a group
 *       ({@code group-title}) and the channel id ({@code tvg-id}).</li>
 *   <li>The first non-comment line that follows {@code #EXTINF} is the playback URL.</li>
 *   <li>Each entry is classified Series from a Latin+Arabic series pattern in its name or
 *       group ({@code SXXEXX}, {@code season N}, {@code المسلسل}, {@code مسلسل}, {@code حلقة N}),
 *       Movie from a movie file extension ({@code .mp4}/{@code .mkv}/{@code .avi}/{@code .mov})
 *       or the group title, then defaults to Live.</li>
 *   <li>Guards: a total entry cap, a de-dupe (keyed on {@code tvg-id} when
 *       present, else the URL) and tolerant parsing of malformed lines.</li>
 * </ul>
 */
final class M3uClient {
    /** Total entry cap across all sections — guards against a runaway playlist. */
    static final int DEFAULT_TV_LIMIT = 60_000;

    // Series patterns: SXXEXX, "season N", "الموسم", "مسلسل", "حلقة N".
    private static final Pattern SERIES_RE = Pattern.compile(
        "\\bS\\d{1,2}\\s*E\\d{1,3}\\b|season\\s*\\d+|الموسم|مسلسل|حلقة\\s*\\d+",
        Pattern.CASE_INSENSITIVE);
    // Movie file extensions.
    private static final Pattern MOVIE_EXT_RE = Pattern.compile(
        "\\.(mp4|mkv|avi|mov)(\\?[^#]*)?$",
        Pattern.CASE_INSENSITIVE);
    // Group titles that strongly hint at VOD.
    private static final Pattern MOVIE_GROUP_RE = Pattern.compile(
        "movie|vod|فيلم|أفلام",
        Pattern.CASE_INSENSITIVE);
    // Key="value" attribute scanner for a tag line.
    private static final Pattern ATTR_RE = Pattern.compile(
        "([A-Za-z0-9_\\-]+)\\s*=\\s*\"([^\"]*)\"");
    /** Parsed catalog: entries per section, the groups, a url index and the EPG link. */
    public static final class Result {
        /**
         * Section lists keep playlist order, and an entry lands in exactly one of live, movies or
         * series.
         */
        final List<Models.MediaEntry> live = new ArrayList<>();
        final List<Models.MediaEntry> movies = new ArrayList<>();
        final List<Models.MediaEntry> series = new ArrayList<>();
        /**
         * One Category per distinct non-empty group-title, in order of first appearance, with the
         * title used as both id and name.
         */
        final List<Models.Category> groups = new ArrayList<>();
        /** Header {@code x-tvg-url}/{@code url-tvg} — empty if the playlist named none. */
        String epgUrl = "";
        /** Playback URL per item, keyed by {@code MediaEntry.key()}. */
        final Map<String, String> urlByKey = new LinkedHashMap<>();
        /**
         * Set once the entry cap was reached; later URL lines were still read but dropped.
         */
        boolean truncated;
    }

    private M3uClient() {}

    /** Classifies {@code name}/{@code group}/url into Live / Movies / Series. */
    private static String classify(String name, String group, String url) {
        // Null inputs become empty strings so every pattern can run. The checks are ordered, so a
        // series match wins over a movie URL: name "Show S01E02" with URL "ep.mp4" gives series.
        String safeName = name == null ? "" : name;
        String safeGroup = group == null ? "" : group;
        String safeUrl = url == null ? "" : url;
        if (SERIES_RE.matcher(safeName).find() || SERIES_RE.matcher(safeGroup).find()) {
            return "series";
        }
        // A URL extension outranks the group title, and a trailing query is allowed, so
        // "x/film.mkv?token=1" counts as a movie.
        if (MOVIE_EXT_RE.matcher(safeUrl).find()) {
            return "movies";
        }
        if (MOVIE_GROUP_RE.matcher(safeGroup).find()) {
            return "movies";
        }
        return "live";
    }

    /** The file extension (without the dot, at most 5 chars) of a playback URL path. */
    private static String extensionOf(String url) {
        if (url == null) return "";
        String path = url;
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        int h = path.indexOf('#');
        if (h >= 0) path = path.substring(0, h);
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot >= 0 && dot >= slash && dot != path.length() - 1) {
            String ext = path.substring(dot + 1);
            if (ext.length() <= 5) return ext;
        }
        return "";
    }

    /**
     * Downloads and parses {@code playlistUrl}. I/O failures propagate unchecked
     * (the method declares no checked exceptions).
     */
    public static Result load(String playlistUrl, int limit) {
        try {
            // A malformed URL throws here and is rethrown unchanged by the outer catch.
            HttpURLConnection connection = (HttpURLConnection) new URL(playlistUrl)
                .openConnection();
            try {
                // Connecting may take up to 15 s and each read may block up to 60 s before a
                // timeout exception.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("User-Agent", "Tivora-Android");
                int status = connection.getResponseCode();
                // Any non-2xx status becomes an IOException carrying the code, so no error body is
                // parsed.
                if (status < 200 || status >= 300) {
                    throw new IOException(I18n.t("تعذر تحميل رابط M3U") + " (HTTP " + status + ")");
                }
                // The stream closes before the finally block disconnects, so the body is fully
                // parsed first.
                try (InputStream stream = connection.getInputStream()) {
                    return parse(stream, limit);
                }
            } finally {
                connection.disconnect();
            }
        } catch (Throwable thrown) {
            // Every Throwable, including the IOException above, leaves as the same object;
            // sneakyThrow only hides it from the compiler's checked-exception rules.
            throw sneakyThrow(thrown);
        }
    }

    /** Streaming parser for an M3U playlist stream. */
    public static Result parse(InputStream in, int limit) throws IOException {
        // groupOrder serves as an insertion-ordered set of group titles, and seen holds dedupe
        // keys. idCounter gives ids starting at 1 that are unique across all three sections.
        Result result = new Result();
        Map<String, String> groupOrder = new LinkedHashMap<>();
        Set<String> seen = new HashSet<>();
        int idCounter = 0;
        Pending pending = null; // attributes from the most recent #EXTINF, awaiting its URL.

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String raw;
            boolean first = true;
            while ((raw = reader.readLine()) != null) {
                if (first) {
                    // A UTF-8 byte-order mark is stripped only from the first line, so a leading
                    // #EXTM3U is still recognised.
                    if (!raw.isEmpty() && raw.charAt(0) == '\uFEFF') raw = raw.substring(1);
                    first = false;
                }
                raw = raw.trim();
                if (raw.isEmpty()) continue;
                // For header attributes, url-tvg wins over x-tvg-url, and a later non-empty header
                // overwrites an earlier EPG link.
                if (raw.startsWith("#EXTM3U")) {
                    Map<String, String> header = parseAttrs(raw);
                    String epg = header.get("url-tvg");
                    if (epg == null) epg = header.get("x-tvg-url");
                    if (epg != null && !epg.isEmpty()) result.epgUrl = epg;
                    continue;
                }
                if (raw.startsWith("#EXTINF:")) {
                    // A new #EXTINF replaces any pending one, so an #EXTINF with no URL line
                    // before the next one is dropped.
                    pending = parseExtinf(raw);
                    continue;
                }
                // Other tags between #EXTINF and its URL are skipped without clearing the pending
                // entry.
                if (raw.charAt(0) == '#') continue; // other tags / comments.
                if (pending == null) continue;      // a URL with no #EXTINF is not an item.

                // Past the cap the rest of the stream is still read, but no entry is added.
                if (limit > 0 && result.live.size() + result.movies.size()
                        + result.series.size() >= limit) {
                    result.truncated = true;
                    pending = null;
                    continue;
                }

                String url = raw.trim();
                Map<String, String> attrs = pending.attrs;
                // Missing attributes default to empty strings, since parseAttrs never stores null
                // values.
                String group = attrs.containsKey("group-title")
                    ? attrs.get("group-title") : "";
                String tvgId = attrs.containsKey("tvg-id") ? attrs.get("tvg-id") : "";
                // The name after the comma wins, and tvg-name is used only when that part is
                // empty.
                String name = !pending.name.isEmpty()
                    ? pending.name
                    : (attrs.containsKey("tvg-name") ? attrs.get("tvg-name") : "");
                String logo = attrs.containsKey("tvg-logo") ? attrs.get("tvg-logo") : "";

                // Entries with a tvg-id are deduped on it, so two lines with tvg-id "abc" but
                // different URLs keep only the first. Other entries are deduped on the exact
                // trimmed URL, and the prefixes keep an id from colliding with a URL of the same
                // text.
                String dedupe = !tvgId.isEmpty() ? "t:" + tvgId : "u:" + url;
                if (!seen.add(dedupe)) { pending = null; continue; }

                String section = classify(name, group, url);
                // The movies section maps to type "movie", which MediaEntry uses to default the
                // extension to mp4 when extensionOf found none.
                String type = "movies".equals(section) ? "movie"
                    : "series".equals(section) ? "series" : "live";
                if (!group.isEmpty() && !groupOrder.containsKey(group)) {
                    groupOrder.put(group, group);
                }
                // The group title doubles as categoryId, matching the Category ids built below;
                // rating and description stay empty and catch-up is off.
                Models.MediaEntry entry = new Models.MediaEntry(
                    ++idCounter, name, extensionOf(url), type, "", "", logo, false, 0, tvgId, group);
                // key() is type plus id, for example "live:1"; because ids are unique per parse,
                // no URL overwrites another.
                result.urlByKey.put(entry.key(), url);
                if ("movies".equals(section)) result.movies.add(entry);
                else if ("series".equals(section)) result.series.add(entry);
                else result.live.add(entry);
                pending = null;
            }
        }
        // Groups are built only after the stream ends, keeping first-seen order.
        for (Map.Entry<String, String> g : groupOrder.entrySet()) {
            result.groups.add(new Models.Category(g.getKey(), g.getKey()));
        }
        return result;
    }

    /** Extracts the {@code key="value"} attributes from a tag line, lower-cased keys. */
    private static Map<String, String> parseAttrs(String line) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = ATTR_RE.matcher(line);
        while (m.find()) {
            // Keys are lower-cased with Locale.ROOT so TVG-ID matches tvg-id whatever the device
            // locale. A repeated key keeps its last value, and only double-quoted values match.
            map.put(m.group(1).toLowerCase(Locale.ROOT), m.group(2));
        }
        return map;
    }

    /** Parses an {@code #EXTINF:dur key="v" ...,<name>} line into attrs + display name. */
    private static Pending parseExtinf(String line) {
        String body = line.substring("#EXTINF:".length());
        // The display name follows the first comma that is NOT inside quotes.
        int comma = -1;
        boolean inQuotes = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '"') inQuotes = !inQuotes;
            else if (c == ',' && !inQuotes) { comma = i; break; }
        }
        // With no unquoted comma, the whole body is scanned for attributes and the name is empty,
        // leaving parse to fall back to tvg-name.
        String attrPart = comma == -1 ? body : body.substring(0, comma);
        String name = comma == -1 ? "" : body.substring(comma + 1).trim();
        return new Pending(parseAttrs(attrPart), name);
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is erased, the cast is unchecked at runtime and the original throwable is
        // thrown as is; the RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

    /** Attributes parsed from an #EXTINF line, waiting on its playback URL. */
    public static final class Pending {
        final Map<String, String> attrs;
        final String name;
        public Pending(Map<String, String> attrs, String name) {
            this.attrs = attrs;
            this.name = name;
        }
    }
}
