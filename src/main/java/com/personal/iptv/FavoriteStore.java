/*
 * Persists favorites in three private SharedPreferences files: entry JSON by entry key, a per-key
 * add/remove stamp, and a single timestamped order list. toggle writes both the entry and its
 * stamp and calls Sync.soon. all() parses the entries back and sorts them by the saved order, then
 * by stamp time and name. mergeOrder and the raw accessors write data without creating stamps or
 * calling Sync.soon.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class FavoriteStore {
    /**
     * Each value is JSON with "at" in milliseconds and "del". A removed favorite keeps its stamp,
     * with "del" set to true.
     */
    final SharedPreferences stamps;
    private final SharedPreferences prefs;
    private final SharedPreferences order;

    public FavoriteStore(Context context) {
        prefs = context.getSharedPreferences("iptv_favorites", Context.MODE_PRIVATE);
        stamps = context.getSharedPreferences("iptv_fav_stamp", Context.MODE_PRIVATE);
        order = context.getSharedPreferences("iptv_fav_order", Context.MODE_PRIVATE);
    }

    private void stamp(String key, boolean deleted) {
        try {
            // A failed write is ignored, but Sync.soon is still called.
            stamps.edit().putString(key, new JSONObject().put("at", System.currentTimeMillis()).put("del", deleted).toString()).apply();
        } catch (Exception ignored) {
        }
        Sync.soon();
    }

    public List<Models.MediaEntry> all() {
        ArrayList<Models.MediaEntry> entries = new ArrayList<>();
        // Values that fail to parse or lack an integer "id" are skipped silently.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject object = new JSONObject(String.valueOf(entry.getValue()));
                Models.MediaEntry item = new Models.MediaEntry(
                        object.getInt("id"),
                        object.optString("name"),
                        object.optString("extension"),
                        object.optString("type"),
                        object.optString("rating"),
                        object.optString("description"),
                        object.optString("imageUrl"),
                        object.optBoolean("catchup"),
                        object.optInt("catchupDays"),
                        object.optString("epgChannelId"),
                        object.optString("categoryId")
                );
                item.seriesId = object.optInt("seriesId");
                item.addedAt = object.optLong("addedAt");
                entries.add(item);
            } catch (Exception ignored) {
            }
        }
        // Unranked entries are ordered by their stamp time, so re-adding a favorite moves it to
        // the end of that group.
        sortByOrder(entries, orderList(), key -> addedAt(key));
        return entries;
    }

    public boolean contains(Models.MediaEntry entry) {
        return prefs.contains(entry.key());
    }

    public boolean toggle(Models.MediaEntry entry) {
        if (contains(entry)) {
            // The stamp is rewritten as deleted rather than removed.
            prefs.edit().remove(entry.key()).apply();
            stamp(entry.key(), true);
            return false;
        }
        try {
            JSONObject object = new JSONObject()
                    .put("id", entry.id)
                    .put("name", entry.name)
                    .put("extension", entry.extension)
                    .put("type", entry.type)
                    .put("rating", entry.rating)
                    .put("description", entry.description)
                    .put("imageUrl", entry.imageUrl)
                    .put("catchup", entry.catchupAvailable)
                    .put("catchupDays", entry.catchupDays)
                    .put("epgChannelId", entry.epgChannelId)
                    .put("categoryId", entry.categoryId);
            // seriesId and addedAt are stored only when positive.
            if (entry.seriesId > 0) object.put("seriesId", entry.seriesId);
            if (entry.addedAt > 0) object.put("addedAt", entry.addedAt);
            prefs.edit().putString(entry.key(), object.toString()).apply();
            stamp(entry.key(), false);
            return true;
        } catch (Exception ignored) {
            // A JSON failure saves nothing and returns false, the same result a removal gives.
            return false;
        }
    }

    public JSONObject orderJson() {
        try {
            // Without a saved value, the order has time 0 and an empty list. A corrupt value
            // yields an empty object, which reads as time 0 with no list.
            return new JSONObject(order.getString("v", "{\"at\":0,\"list\":[]}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * The explicit time lets mergeOrder keep the remote timestamp. This overload does not call
     * Sync.soon.
     */
    public void setOrder(List<String> keys, long at) {
        try {
            order.edit().putString("v", new JSONObject().put("at", at).put("list", new JSONArray(keys)).toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public void setOrder(List<String> keys) {
        setOrder(keys, System.currentTimeMillis());
        Sync.soon();
    }

    public java.util.List<String> orderList() {
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        // A missing or non-array "list" gives an empty order.
        JSONArray array = orderJson().optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                keys.add(array.optString(i));
            }
        }
        return keys;
    }

    /**
     * These three methods read and write the entries directly and leave stamps and Sync untouched.
     */
    public Map<String, ?> raw() {
        return prefs.getAll();
    }

    public void putRaw(String key, JSONObject object) {
        prefs.edit().putString(key, object.toString()).apply();
    }

    public void removeRaw(String key) {
        prefs.edit().remove(key).apply();
    }

    /** Adopts the remote favorites order when it was saved after the local one. */
    public boolean mergeOrder(JSONObject remote) {
        if (remote == null || remote.optJSONArray("list") == null) {
            return false;
        }
        // Last writer wins, and a tie keeps the local order. For example, a remote time of 500
        // against a local 500 returns false.
        if (remote.optLong("at") <= orderJson().optLong("at")) {
            return false;
        }
        java.util.ArrayList<String> keys = new java.util.ArrayList<>();
        JSONArray array = remote.optJSONArray("list");
        for (int i = 0; i < array.length(); i++) {
            keys.add(array.optString(i));
        }
        setOrder(keys, remote.optLong("at"));
        return true;
    }

    private long addedAt(String key) {
        try {
            // A key without a stamp becomes the text "null", which is not a JSON object. It falls
            // through to 0, so unstamped entries sort first among unranked ones.
            JSONObject stamp = new JSONObject(String.valueOf(stamps.getAll().get(key)));
            return stamp.optLong("at");
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Orders entries by their index in {@code saved}; entries not listed follow,
     * by added time and then by name.
     */
    public static void sortByOrder(java.util.List<Models.MediaEntry> entries, java.util.List<String> saved, AddedAt addedAt) {
        java.util.HashMap<String, Integer> rank = new java.util.HashMap<>();
        for (int i = 0; i < saved.size(); i++) {
            // If saved lists a key twice, its later index wins.
            rank.put(saved.get(i), i);
        }
        // For example, with saved [b,a] and unranked entries c (stamp 10) and d (stamp 5), the
        // result is b, a, d, c. Two unranked entries with equal stamps compare by name, ignoring
        // case.
        entries.sort((a, b) -> {
            Integer ra = rank.get(a.key());
            Integer rb = rank.get(b.key());
            if (ra != null && rb != null) {
                return Integer.compare(ra, rb);
            }
            if (ra != null) {
                return -1;
            }
            if (rb != null) {
                return 1;
            }
            int byAdded = Long.compare(addedAt.get(a.key()), addedAt.get(b.key()));
            return byAdded != 0 ? byAdded : a.name.compareToIgnoreCase(b.name);
        });
    }

    public interface AddedAt {
        long get(String key);
    }
}
