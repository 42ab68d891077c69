/*
 * Looks up subtitles for the playing item from a remote service, lets the user pick one, saves it
 * as a cache file and attaches it to the ExoPlayer. online builds a request with query, sends it
 * on a background executor, ranks the reply with parse and hands it to showResults on the main
 * thread. Picking an entry runs download, fetchSubtitle and finishDownload with the same
 * background-then-main handoff, ending in attach. The stored preferred language steers both the
 * requested languages and the ranking.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Online subtitle search and download. Disabled while {@link #ONLINE} is false. */
final class Subs {
    /**
     * Compile-time switch checked at the top of online; while false, no request, dialog or
     * download path is ever reached.
     */
    static final boolean ONLINE = false;
    /**
     * Pulls season and episode numbers from a title; the optional whitespace lets both "S02E05"
     * and "s2 e5" match, giving season 2 and episode 5.
     */
    private static final java.util.regex.Pattern SXE =
            java.util.regex.Pattern.compile("S(\\d+)\\s*E(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE);
    private Subs() {}

    /**
     * One search hit; id keys the download request and the cache file name, and hi adds the SDH
     * tag to the pick list.
     */
    public static final class Result {
        String id, lang, name; int downloads; boolean hi;
    }

    /** Default subtitle language, remembered across sessions. */
    public static String prefLang(Context c) {
        // Read from the shared "app_settings" preferences under "sub_lang", falling back to "ar"
        // when never set.
        return c.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getString("sub_lang", "ar");
    }

    /** User-scalable subtitle size (relative; 1.0 = default). */
    public static float size(Context c) {
        // Stored under "sub_size" in the same preferences file.
        return c.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getFloat("sub_size", 1.0f);
    }

    /**
     * apply() writes asynchronously, so a read right after still sees the new value from the
     * in-memory preferences.
     */
    public static void setSize(Context c, float f) {
        c.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putFloat("sub_size", f).apply();
    }

    public static void setPrefLang(Context c, String lang) {
        c.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .edit().putString("sub_lang", lang).apply();
    }

    /** Fetches subtitles online for the playing item and lets the user pick one. */
    public static void online(Activity act, ExoPlayer player, String type,
                       String nameOrSearch, String showForSeries) {
        // Does nothing while online subtitles are disabled.
        if (!ONLINE) return;
        // Read on the calling thread before the background task so the same language drives both
        // the request and the sort.
        final String lang = prefLang(act);
        // Search Arabic + English in one query, then sort by the default language.
        final String seLangs = "en".equals(lang) ? "en,ar" : "ar,en";
        // The network call runs off the main thread; every UI step is posted back to Net.MAIN.
        Net.EXECUTOR.execute(() -> {
            List<Result> results = null; String err = null;
            // Any failure, including a NumberFormatException from an oversized season number in
            // query, ends as an empty list plus a message.
            try {
                String body = query(type, nameOrSearch, showForSeries, seLangs).toString();
                results = parse(Net.request("https://subs.example/api/v1/media-subs", body, 45000), lang);
            } catch (Exception e) { results = new ArrayList<>(); err = e.getMessage() != null ? e.getMessage() : e.toString(); }
            // Copies into effectively final locals because the posted lambda cannot capture
            // reassigned variables.
            final List<Result> fResults = results; final String fErr = err;
            Net.MAIN.post(() -> showResults(act, fErr, fResults, player));
        });
    }

    /** Shows the search outcome: an error, a "not available yet" notice, or the list to pick from. */
    private static void showResults(Activity act, String err, List<Result> results, ExoPlayer player) {
        // The reply can arrive after the screen is closing; showing a dialog or toast then is
        // skipped.
        if (act.isFinishing()) return;
        // Checked first, since a failed search also carries an empty list and must not reach the
        // "no results" branch.
        if (err != null) {
            ErrorLog.log("Subs", "search: " + err);
            Toast.makeText(act, I18n.t("\u062a\u0639\u0630\u0631 \u0627\u0644\u0627\u062a\u0635\u0627\u0644 \u0628\u062e\u062f\u0645\u0629 \u0627\u0644\u062a\u0631\u062c\u0645\u0629"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Null only comes from parse when the service reports its results are not ready.
        if (results == null) {
            new AlertDialog.Builder(act, R.style.FilterDialog)
                    .setTitle(I18n.t("\u062a\u0631\u062c\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a"))
                    .setMessage(I18n.t("\u062e\u062f\u0645\u0629 \u0627\u0644\u062a\u0631\u062c\u0645\u0627\u062a \u063a\u064a\u0631 \u0645\u0641\u0639\u0651\u0644\u0629 \u0628\u0639\u062f\u060c \u0648\u0633\u062a\u0639\u0645\u0644 \u062a\u0644\u0642\u0627\u0626\u064a\u0627\u064b \u0641\u0648\u0631 \u062a\u0641\u0639\u064a\u0644\u0647\u0627 \u0639\u0644\u0649 \u0627\u0644\u062e\u0627\u062f\u0645 \u062f\u0648\u0646 \u0627\u0644\u062d\u0627\u062c\u0629 \u0625\u0644\u0649 \u062a\u062d\u062f\u064a\u062b."))
                    .setPositiveButton(I18n.t("\u0625\u063a\u0644\u0627\u0642"), null).show();
            return;
        }
        if (results.isEmpty()) {
            Toast.makeText(act, I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u062a\u0631\u062c\u0645\u0629 \u0645\u062a\u0627\u062d\u0629 \u0644\u0647\u0630\u0627 \u0627\u0644\u0639\u0646\u0648\u0627\u0646"),
                    Toast.LENGTH_LONG).show();
            return;
        }
        String[] items = new String[results.size()];
        for (int i = 0; i < results.size(); i++) {
            Result r = results.get(i);
            // Each row reads language, name, a down arrow with the download count, and an SDH mark
            // for hearing-impaired tracks.
            items[i] = r.lang.toUpperCase() + "  " + r.name + "  \u2193" + r.downloads
                    + (r.hi ? " \u00b7 SDH" : "");
        }
        // The row index maps straight back into results, because items was filled in the same
        // order.
        new AlertDialog.Builder(act, R.style.FilterDialog)
                .setTitle(I18n.t("\u062a\u0631\u062c\u0645\u0627\u062a \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a"))
                .setItems(items, (d, which) -> download(act, player, results.get(which))).show();
    }

    /** Builds the search request for the subtitle service. */
    public static JSONObject query(String type, String nameOrSearch, String showForSeries,
                            String seLangs) throws JSONException {
        // The langs value is sent as the comma string, not as a JSON array.
        JSONObject q = new JSONObject().put("op", "search").put("langs", seLangs);
        if ("episode".equals(type)) {
            q.put("type", "series").put("name", showForSeries == null ? "" : showForSeries);
            // A title without an SxE pattern still searches by show name alone, with no season or
            // episode keys.
            java.util.regex.Matcher m = SXE.matcher(nameOrSearch == null ? "" : nameOrSearch);
            if (m.find()) q.put("season", Integer.parseInt(m.group(1)))
                    .put("episode", Integer.parseInt(m.group(2)));
        } else {
            q.put("type", "movie").put("name", nameOrSearch == null ? "" : nameOrSearch);
        }
        return q;
    }

    /** Parses a search response. Returns null when the results are not
     *  ready yet, otherwise the sorted top 12. */
    public static List<Result> parse(String body, String lang) throws JSONException {
        JSONObject j = new JSONObject(body);
        // A missing "ready" key counts as false, so an unexpected reply shows the not-ready
        // dialog.
        if (!j.optBoolean("ready")) return null;
        List<Result> list = new ArrayList<>();
        JSONArray arr = j.optJSONArray("results");
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries without an id are dropped since nothing could be downloaded for them.
            if (o == null || o.optString("id").isEmpty()) continue;
            Result r = new Result();
            r.id = o.optString("id"); r.lang = o.optString("lang");
            r.name = o.optString("name"); r.downloads = o.optInt("downloads");
            r.hi = o.optBoolean("hi");
            list.add(r);
        }
        Collections.sort(list, (a, b) -> compareByLangAndDownloads(lang, a, b));
        // With 20 hits only the first 12 are kept, copied into a new list so it does not hold a
        // view of the full one.
        return list.size() > 12 ? new ArrayList<>(list.subList(0, 12)) : list;
    }

    /** Preferred language first, then most downloaded. */
    private static int compareByLangAndDownloads(String lang, Result a, Result b) {
        // Arguments are swapped to put matches first: with lang "ar", a "ar" and b "en" gives
        // compare(false, true) = -1, so a sorts ahead.
        int byLang = Boolean.compare(lang.equalsIgnoreCase(b.lang), lang.equalsIgnoreCase(a.lang));
        // Also reversed for descending order: 200 downloads against 50 puts the 200 first.
        return byLang == 0 ? Integer.compare(b.downloads, a.downloads) : byLang;
    }


    /**
     * Runs on the main thread from the list click; the toast appears before the network work
     * starts.
     */
    private static void download(Activity act, ExoPlayer player, Result r) {
        Toast.makeText(act, I18n.t("\u062c\u0627\u0631\u064d \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u0631\u062c\u0645\u0629\u2026"), Toast.LENGTH_SHORT).show();
        Net.EXECUTOR.execute(() -> fetchSubtitle(r, act, player));
    }

    private static void fetchSubtitle(Result r, Activity act, ExoPlayer player) {
        java.io.File out = null; String err = null;
        try {
            // Fetches the WebVTT subtitle content inline.
            JSONObject qq = new JSONObject().put("op", "get").put("id", r.id);
            String body = Net.request("https://subs.example/api/v1/media-subs", qq.toString(), 60000);
            JSONObject j = new JSONObject(body);
            String vtt = j.optString("vtt");
            // The "error" field is shown if present, otherwise the fixed fallback text.
            if (vtt.isEmpty()) err = j.optString("error", "download failed");
            else {
                // Drop cached subtitles older than 24h.
                java.io.File dir = new java.io.File(act.getCacheDir(), "subs");
                // The loop deletes stale files before writing, so the cache folder only holds
                // recent downloads.
                dir.mkdirs();
                java.io.File[] old = dir.listFiles();
                if (old != null) for (java.io.File f : old)
                    if (System.currentTimeMillis() - f.lastModified() > 86_400_000L) f.delete();
                // Naming by id means a second download of the same subtitle overwrites the earlier
                // file.
                out = new java.io.File(dir, r.id + ".vtt");
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(out)) {
                    fos.write(vtt.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) { out = null; err = e.getMessage(); }
        final java.io.File f = out; final String fErr = err;
        // The file and message are handed back to the main thread together; a null file marks
        // failure.
        Net.MAIN.post(() -> finishDownload(act, f, fErr, player, r));
    }

    private static void finishDownload(Activity act, java.io.File f, String err,
                                       ExoPlayer player, Result r) {
        // Same closing-screen guard as showResults, since the download can outlast the activity.
        if (act.isFinishing()) return;
        if (f == null) {
            ErrorLog.log("Subs", "get: " + err);
            Toast.makeText(act, I18n.t("\u062a\u0639\u0630\u0631 \u062a\u062d\u0645\u064a\u0644 \u0627\u0644\u062a\u0631\u062c\u0645\u0629")
                    + (err == null ? "" : " \u2014 " + err), Toast.LENGTH_LONG).show();
        } else {
            // Called on the main thread, as ExoPlayer calls must run on the player's application
            // thread.
            attach(player, Uri.fromFile(f), r.lang, r.name);
            Toast.makeText(act, I18n.t("\u0627\u0644\u062a\u0631\u062c\u0645\u0629: ") + r.lang.toUpperCase(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /** Attaches/replaces the subtitle track, keeping the position and play state. */
    public static void attach(ExoPlayer player, Uri uri, String lang, String label) {
        // With nothing loaded there is no item to extend, so the call is ignored.
        MediaItem current = player.getCurrentMediaItem();
        if (current == null) return;
        long pos = player.getCurrentPosition();
        boolean wasPlaying = player.getPlayWhenReady();

        MediaItem.SubtitleConfiguration sub =
                new MediaItem.SubtitleConfiguration.Builder(uri)
                        .setMimeType(MimeTypes.TEXT_VTT)
                        .setLanguage(lang).setLabel(label)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build();
        List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
        subs.add(sub);
        // The new list replaces all subtitle configurations, so a subtitle attached earlier is
        // dropped.
        MediaItem item = current.buildUpon()
                .setSubtitleConfigurations(ImmutableList.copyOf(subs)).build();
        // Ensure the text track type is enabled and prefer the new language, so the
        // subtitle actually renders.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .setPreferredTextLanguage(lang).build());

        // Re-setting the item restarts loading; passing the saved position resumes where playback
        // was instead of at zero.
        player.setMediaItem(item, pos);
        player.prepare();
        // Restores the earlier play or pause state after prepare, so a paused video stays paused.
        player.setPlayWhenReady(wasPlaying);
    }
}
