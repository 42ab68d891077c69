/*
 * Keeps watch history as one JSON array string under the key "history" in the private preferences
 * file "history", each element holding an item and an "at" time in epoch millis. add rebuilds the
 * whole array from all() on every call, putting the new entry first, and liveChannels filters
 * all(). ago formats a stored "at" time for display in English or Arabic.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Watch history, most-recent-first. Simple
 *  JSON store in SharedPreferences, no DB dependency. */
final class HistoryStore {

    private final SharedPreferences prefs;

    public HistoryStore(Context ctx) {
        prefs = ctx.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    /** A single history entry. */
    public static final class Entry {
        final Models.MediaEntry item;
        final long at;   // epoch millis

        public Entry(Models.MediaEntry item, long at) { this.item = item; this.at = at; }
    }
    /** Compact "time ago" for a watched-at epoch-millis timestamp. */
    public static String ago(long at) {
        // Whole minutes elapsed: 90 minutes gives "1 h ago", 2000 gives "Yesterday", and from 2880
        // (two days) on a "d MMM" date is shown; a future time gives negative minutes and shows
        // "Now".
        long m = (System.currentTimeMillis() - at) / 60000L;
        boolean en = I18n.en();
        if (m < 1) return en ? "Now" : "الآن";
        if (m < 60) return en ? (m + " min ago") : ("منذ " + m + " د");
        if (m < 1440) return en ? (m / 60 + " h ago") : ("منذ " + m / 60 + " س");
        if (m < 2880) return en ? "Yesterday" : "أمس";
        return new SimpleDateFormat("d MMM", en ? new Locale("en", "GB") : new Locale("ar")).format(new Date(at));
    }

    /** Record a watch, most-recent first (re-watching moves it to top). Cap 100. */
    public void add(Models.MediaEntry item) {
        // A null item or one with id <= 0 is never recorded.
        if (item == null || item.id <= 0) return;
        try {
            JSONArray out = new JSONArray();
            out.put(new JSONObject().put("item", Models.toJson(item)).put("at", System.currentTimeMillis()));
            for (Entry e : all()) {
                // Older entries with the same key() are skipped, so re-watching moves an item to
                // the top and does not duplicate it.
                if (e.item.key().equals(item.key())) continue;   // already added at top
                // The new entry plus at most 99 older ones keeps the stored list at 100.
                if (out.length() >= 100) break;
                out.put(new JSONObject().put("item", Models.toJson(e.item)).put("at", e.at));
            }
            // A JSON failure anywhere drops the whole write, so the stored history is left as it
            // was.
            prefs.edit().putString("history", out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** Most-recent-first watch history. */
    public List<Entry> all() {
        List<Entry> out = new ArrayList<>();
        try {
            // A malformed stored string gives an empty list; elements without an "item" object are
            // skipped, and a missing "at" reads as 0.
            JSONArray arr = new JSONArray(prefs.getString("history", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && o.optJSONObject("item") != null)
                    out.add(new Entry(Models.fromJson(o.optJSONObject("item")), o.optLong("at")));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Wipe all watch history. */
    public void clear() { prefs.edit().remove("history").apply(); }

    /** Recently-watched LIVE channels (most-recent first). */
    public List<Models.MediaEntry> liveChannels(int max) {
        List<Models.MediaEntry> out = new ArrayList<>();
        for (Entry e : all()) {
            // Only items whose type is exactly "live" are kept.
            if (!"live".equals(e.item.type)) continue;
            out.add(e.item);
            // The size is checked after each add, so the list stops as soon as it holds max items.
            if (out.size() >= max) break;
        }
        return out;
    }
}
