/*
 * Keeps a watch-later list in one preferences file, each key mapping to an item stored as JSON. A
 * second file records, per key, when it was last added or removed and whether it was a removal.
 * Normal changes write that stamp and call Sync.soon(), while the raw methods read and write
 * entries without stamping. all() orders items by stamp time.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class WatchLaterStore
{
    private final SharedPreferences prefs;

    /**
     * Per-key JSON holding "at" in milliseconds and "del"; a removed key keeps its stamp with del
     * set to true.
     */
    final SharedPreferences stamps;

    public WatchLaterStore(Context context)
    {
        prefs = context.getSharedPreferences("iptv_later", Context.MODE_PRIVATE);
        stamps = context.getSharedPreferences("iptv_later_stamp", Context.MODE_PRIVATE);
    }

    /**
     * Falls back to 1 when no stamp exists or it cannot be parsed, so unstamped items sort after
     * every stamped one.
     */
    private long at(String key)
    {
        try
        {
            return new JSONObject(stamps.getString(key, "{}")).optLong("at", 1L);
        }
        catch (Exception ignored)
        {
            return 1;
        }
    }

    private void stamp(String key, boolean del)
    {
        try
        {
            stamps.edit().putString(key, new JSONObject().put("at", System.currentTimeMillis()).put("del", del)
                    .toString()).apply();
        }
        catch (Exception ignored)
        {
        }
        Sync.soon();
    }

    public List<Models.MediaEntry> all()
    {
        ArrayList<Object[]> list = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet())
        {
            try
            {
                JSONObject o = new JSONObject(String.valueOf(e.getValue()));
                if (!o.has("id")) continue;
                Models.MediaEntry entry = Models.fromJson(o);
                entry.addedAt = o.optLong("addedAt");
                // Category names ending in this character are shown as empty.
                if (entry.categoryName.endsWith("\u066a")) entry.categoryName = "";
                list.add(new Object[]
                        {entry, at(e.getKey())});
            }
            catch (Exception ignored)
            {
            }
        }
        // Sorts by stamp time, largest first, so the most recently stamped item leads.
        Collections.sort(list, (a, b) -> Long.compare((Long) b[1], (Long) a[1]));
        ArrayList<Models.MediaEntry> out = new ArrayList<>();
        for (Object[] os : list) out.add((Models.MediaEntry) os[0]);
        return out;
    }

    public boolean contains(String key)
    {
        return key != null && prefs.contains(key);
    }

    public boolean contains(Models.MediaEntry item)
    {
        return contains(item.key());
    }

    public void putRaw(String key, JSONObject o)
    {
        prefs.edit().putString(key, o.toString()).apply();
    }

    public Map<String, ?> raw()
    {
        return prefs.getAll();
    }

    public void remove(String key)
    {
        // An absent key returns early, so it writes no deletion stamp.
        if (!contains(key)) return;
        prefs.edit().remove(key).apply();
        stamp(key, true);
    }

    public void removeRaw(String key)
    {
        prefs.edit().remove(key).apply();
    }

    public boolean toggle(Models.MediaEntry item)
    {
        String key = item.key();
        // A stored item is removed, which stamps a deletion. Otherwise the item is stored, with
        // addedAt only when it is positive, and stamped as an addition. A JSON failure returns
        // false with nothing written.
        if (prefs.contains(key))
        {
            remove(key);
            return false;
        }
        try
        {
            JSONObject o = Models.toJson(item);
            if (item.addedAt > 0) o.put("addedAt", item.addedAt);
            prefs.edit().putString(key, o.toString()).apply();
            stamp(key, false);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
