/*
 * Records resume positions per key in one preferences file as JSON. A second file holds the time
 * each key was finished or removed. update() decides from position and duration whether a position
 * is worth keeping; one too early or too close to the end clears the entry instead, and one near
 * the end also drops the key from the watch-later list. all() rebuilds entries sorted by most
 * recent update, and normal writes call Sync.soon().
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class WatchProgressStore
{
    private static final long MIN_RESUME_MS = 30_000L;
    private static final long FINISHED_MARGIN_MS = 60_000L;
    private final SharedPreferences prefs;

    /**
     * Maps keys to the millisecond time they were finished; clear() and removeRaw() leave it
     * untouched.
     */
    final SharedPreferences done;

    private final WatchLaterStore later;

    private static int compareUpdatedDesc(Entry a, Entry b)
    {
        return Long.compare(b.updatedAt, a.updatedAt);
    }

    public WatchProgressStore(Context context)
    {
        prefs = context.getSharedPreferences("watch_progress", Context.MODE_PRIVATE);
        done = context.getSharedPreferences("watch_progress_done", Context.MODE_PRIVATE);
        later = new WatchLaterStore(context);
    }

    private void finish(String key)
    {
        if (key == null || key.isBlank()) return;
        prefs.edit().remove(key).apply();
        done.edit().putLong(key, System.currentTimeMillis()).apply();
        Sync.soon();
    }

    public List<Entry> all()
    {
        ArrayList<Entry> out = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
        {
            try
            {
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                if (!o.has("id")) continue;
                Models.MediaEntry item = new Models.MediaEntry(o.getInt("id"), o.optString("name"), o.optString("extension"), o.optString("type"), o.optString("rating"), o.optString("description"), o.optString("imageUrl"), false, 0, "", o.optString("categoryId"));
                // Missing numeric fields default to 0. Entries without an id, or with invalid
                // JSON, are skipped.
                out.add(new Entry(item, o.optLong("position"), o.optLong("duration"), o.optLong("updatedAt"), o.optInt("seriesId")));
            }
            catch (Exception ignored)
            {
            }
        }
        Collections.sort(out, WatchProgressStore::compareUpdatedDesc);
        return out;
    }

    /**
     * Only the progress file is cleared. Finished times remain, and no sync is requested.
     */
    public void clear()
    {
        prefs.edit().clear().apply();
    }

    public long get(String key)
    {
        // A blank key, a key with no stored entry, or JSON that cannot be parsed all give 0,
        // meaning playback starts from the beginning.
        if (key == null || key.isBlank()) return 0;
        try
        {
            String raw = prefs.getString(key, null);
            if (raw == null) return 0;
            return new JSONObject(raw).optLong("position", 0);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public void putRaw(String key, JSONObject o)
    {
        prefs.edit().putString(key, o.toString()).apply();
    }

    public Map<String, ?> raw()
    {
        return prefs.getAll();
    }

    /**
     * Goes through finish(), so unlike removeRaw() it records a finished time and requests a sync.
     */
    public void remove(String key)
    {
        finish(key);
    }

    public void removeRaw(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public void update(String key, long pos, long dur)
    {
        update(key, pos, dur, null, 0);
    }

    public void update(String key, long pos, long dur, Models.MediaEntry item, int seriesId)
    {
        if (key == null || key.isBlank()) return;
        // Ending within 60 seconds of a known end counts as finished. For example, duration
        // 3600000 and position 3560000 leave 40000, so the key is taken off watch-later. A
        // duration of 0 or less skips this check.
        if (dur > 0 && dur - pos < FINISHED_MARGIN_MS)
        {
            if (later != null) later.remove(key);
        }
        // Positions under 30 seconds are not kept either. Position 20000 finishes an existing
        // entry, recording a finished time, and stores nothing. A key with no stored entry gets no
        // record at all.
        if (pos < MIN_RESUME_MS || (dur > 0 && dur - pos < FINISHED_MARGIN_MS))
        {
            if (prefs.contains(key)) finish(key);
            return;
        }
        try
        {
            JSONObject o = new JSONObject();
            // Merges into the stored object, so item fields from an earlier call survive later
            // updates made without an item.
            String raw = prefs.getString(key, null);
            if (raw != null) o = new JSONObject(raw);
            o.put("position", pos);
            o.put("duration", dur);
            o.put("updatedAt", System.currentTimeMillis());
            if (item != null)
                o.put("id", item.id).put("name", item.name).put("extension", item.extension).put("type", item.type).put("imageUrl", item.imageUrl).put("description", item.description).put("rating", item.rating).put("seriesId", seriesId).put("categoryId", item.categoryId);
            prefs.edit().putString(key, o.toString()).apply();
            Sync.soon();
        }
        catch (Exception ignored)
        {
        }
    }

    public static final class Entry
    {
        final Models.MediaEntry item;

        final long position;

        final long duration;

        final long updatedAt;

        final int seriesId;

        public Entry(Models.MediaEntry item, long position, long duration, long updatedAt, int seriesId)
        {
            this.item = item;
            this.position = position;
            this.duration = duration;
            this.updatedAt = updatedAt;
            this.seriesId = seriesId;
        }

        /**
         * Whole percentage watched, capped at 99, and 0 when the duration is unknown; position
         * 5400000 of 6000000 gives 90.
         */
        public int percent()
        {
            return duration <= 0 ? 0 : (int) Math.min(99, position * 100 / duration);
        }
    }
}
