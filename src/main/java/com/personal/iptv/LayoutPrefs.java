/*
 * Stores the user's list customizations as one JSON object under "data" in SharedPreferences:
 * per-scope hidden keys, per-scope custom order, and named groups of keys. Every local write goes
 * through saveRaw, which stamps "at" with the current time and calls Sync.soon. syncPayload builds
 * the upload from that same root, and mergeFromServer replaces the whole local root with a server
 * snapshot only when the snapshot's "at" is newer. apply filters and reorders any list through
 * computeOrder, using a Key that maps each item to its string id. Each mutator reloads the root,
 * changes one part and writes the whole root back.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * تخصيص القوائم: الإخفاء والترتيب والمجموعات — تُحفَظ في layout_prefs وتُزامَن مع السحابة
 * (الأحدث يغلب).
 */
final class LayoutPrefs {

    private static final String PREFS = "layout_prefs";
    /**
     * The single preferences key whose string value is the whole JSON root, with at, hidden, order
     * and groups inside it.
     */
    private static final String KEY_DATA = "data";

    /** حدود المزامنة: عدد المجموعات، وعدد مفاتيح المجموعة الواحدة. */
    static final int MAX_GROUPS = 50;
    /**
     * Both limits apply only in syncPayload; local storage and the group methods keep groups and
     * keys untrimmed.
     */
    static final int MAX_GROUP_KEYS = 500;

    /**
     * Gives the string id used to match an item against the hidden and order lists; items whose id
     * is null are dropped by apply.
     */
    public interface Key<T> {
        String get(T item);
    }

    /**
     * Group values are never edited in place: the mutators below build a new Group with a new key
     * list and save the whole set.
     */
    public static final class Group {
        final String id;
        final String name;
        final List<String> keys;

        public Group(String id, String name, List<String> keys) {
            this.id = id;
            this.name = name;
            this.keys = keys;
        }
    }

    private LayoutPrefs() {
    }

    /** يطبّق الإخفاء والترتيب المحفوظين للنطاق على القائمة. */
    public static <T> List<T> apply(Context context, String scope, List<T> source, Key<T> key) {
        // A null or empty source is returned as the same reference; any other input yields a new
        // list.
        if (source == null || source.isEmpty()) return source;
        JSONObject root = loadRaw(context);
        List<String> hidden = stringList(root.optJSONObject("hidden"), scope);
        List<String> order = stringList(root.optJSONObject("order"), scope);
        List<String> ids = new ArrayList<>();
        java.util.Map<String, T> byId = new LinkedHashMap<>();
        for (T item : source) {
            // Null items and items without an id are dropped. A repeated id stays in ids, but byId
            // keeps only its first item, and computeOrder emits each id once, so duplicates
            // collapse to the first occurrence.
            if (item == null) continue;
            String id = key.get(item);
            if (id == null) continue;
            ids.add(id);
            if (!byId.containsKey(id)) byId.put(id, item); // أوّل ظهور
        }
        List<String> ordered = computeOrder(hidden, order, ids);
        List<T> out = new ArrayList<>();
        for (String id : ordered) {
            T item = byId.get(id);
            if (item != null) out.add(item);
        }
        return out;
    }

    /** الترتيب المحفوظ أوّلًا (لما هو موجود فقط)، ثم الباقي بترتيبه الأصلي — بدون المخفي. */
    public static List<String> computeOrder(List<String> hidden, List<String> order, List<String> ids) {
        // Example: ids [a, b, c, d], order [c, x, a], hidden [b] gives c and a first (x is not in
        // ids), then d, so [c, a, d]. Hidden always wins over order, and a null ids gives an empty
        // list.
        List<String> result = new ArrayList<>();
        if (ids == null) return result;
        if (order != null) {
            for (String id : order) {
                if (id == null || result.contains(id)) continue;
                if (hidden != null && hidden.contains(id)) continue;
                if (ids.contains(id)) result.add(id);
            }
        }
        for (String id : ids) {
            if (id == null || result.contains(id)) continue;
            if (hidden != null && hidden.contains(id)) continue;
            result.add(id);
        }
        return result;
    }

    /**
     * Does nothing to the groups when the group is missing or already has the key, but still
     * saves, which restamps "at" and asks for a sync.
     */
    public static void addToGroup(Context context, String groupId, String key) {
        if (groupId == null || key == null) return;
        List<Group> groups = groups(context);
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (g.id.equals(groupId) && !g.keys.contains(key)) {
                List<String> keys = new ArrayList<>(g.keys);
                keys.add(key);
                out.add(new Group(g.id, g.name, keys));
                continue;
            }
            out.add(g);
        }
        saveGroups(context, out);
    }

    /**
     * List.remove(Object) drops only the first matching key; a missing key leaves the list as it
     * was, yet the groups are still saved.
     */
    public static void removeFromGroup(Context context, String groupId, String key) {
        if (groupId == null || key == null) return;
        List<Group> groups = groups(context);
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (g.id.equals(groupId)) {
                List<String> keys = new ArrayList<>(g.keys);
                keys.remove(key);
                out.add(new Group(g.id, g.name, keys));
                continue;
            }
            out.add(g);
        }
        saveGroups(context, out);
    }

    /** ينشئ مجموعة فارغة ويرجع معرّفها. */
    public static String createGroup(Context context, String name) {
        List<Group> groups = groups(context);
        // Example id: "g1700000000000_4821", the current millis plus a random whole number from 0
        // to 9999.
        String id = "g" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000.0);
        groups.add(new Group(id, name == null ? "" : name, new ArrayList<>()));
        saveGroups(context, groups);
        return id;
    }

    /**
     * Keeps every group whose id differs, so an unknown or null groupId leaves the list unchanged
     * but still saves it.
     */
    public static void deleteGroup(Context context, String groupId) {
        List<Group> groups = groups(context);
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (!g.id.equals(groupId)) out.add(g);
        }
        saveGroups(context, out);
    }

    public static void renameGroup(Context context, String groupId, String name) {
        List<Group> groups = groups(context);
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (g.id.equals(groupId)) {
                // Keeps the id and the same key list; only the name changes, and null becomes "".
                g = new Group(g.id, name == null ? "" : name, g.keys);
            }
            out.add(g);
        }
        saveGroups(context, out);
    }

    /**
     * Missing id or name fields read back as "", and key entries with no value are skipped. The
     * returned list is new and mutable, which createGroup relies on when it appends.
     */
    public static List<Group> groups(Context context) {
        List<Group> out = new ArrayList<>();
        JSONArray arr = loadRaw(context).optJSONArray("groups");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject g = arr.optJSONObject(i);
            if (g == null) continue;
            List<String> keys = new ArrayList<>();
            JSONArray keysArr = g.optJSONArray("keys");
            if (keysArr != null) {
                for (int k = 0; k < keysArr.length(); k++) {
                    String s = keysArr.optString(k, null);
                    if (s != null) keys.add(s);
                }
            }
            out.add(new Group(g.optString("id"), g.optString("name"), keys));
        }
        return out;
    }

    /**
     * Rewrites the whole groups array while leaving hidden and order untouched. A JSON error is
     * swallowed, and saveRaw still runs with whatever the root holds.
     */
    private static void saveGroups(Context context, List<Group> groups) {
        JSONObject data = loadRaw(context);
        try {
            JSONArray arr = new JSONArray();
            for (Group g : groups) {
                arr.put(new JSONObject().put("id", g.id).put("name", g.name)
                        .put("keys", new JSONArray(g.keys)));
            }
            data.put("groups", arr);
        } catch (Exception ignored) {
        }
        saveRaw(context, data);
    }

    /** يفتح نافذة التخصيص. */
    public static void open(Activity activity, String scope, List<String[]> entries, Runnable onChanged) {
        // Only forwards to LayoutPrefsDialog, which receives the scope, entries and change
        // callback.
        LayoutPrefsDialog.show(activity, scope, entries, onChanged);
    }

    /**
     * Parses a new object on every call. A missing or unparsable value gives an empty object, so
     * callers never get null, and the next save overwrites unreadable data.
     */
    public static JSONObject loadRaw(Context context) {
        try {
            String raw = prefs(context).getString(KEY_DATA, null);
            return raw == null ? new JSONObject() : new JSONObject(raw);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** دمج لقطة السحابة — الأحدث يغلب. يرجع هل تغيّر شيء. */
    public static boolean mergeFromServer(Context context, JSONObject snap) {
        // Returns true only when the snapshot was stored. Example: local at 1000 and snapshot at
        // 2000 stores the snapshot; equal times keep local. It writes directly rather than through
        // saveRaw, so the server's "at" is kept and no new sync is requested.
        if (snap == null) return false;
        JSONObject local = loadRaw(context);
        JSONObject merged = mergeLayout(local, snap);
        // The identity check works because mergeLayout always returns one of its two arguments
        // unchanged.
        if (merged == snap) { // السحابة أحدث — نقبلها
            try {
                prefs(context).edit().putString(KEY_DATA, merged.toString()).apply();
                return true;
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /** ما يُرسَل للسحابة، مع قصّ المجموعات ومفاتيحها عند الحدود؛ {@code null} إن لم يُحفَظ شيء بعد. */
    public static JSONObject syncPayload(Context context) {
        // saveRaw always sets a positive "at", so "at" <= 0 means nothing has been saved yet and
        // there is nothing to send.
        JSONObject data = loadRaw(context);
        long at = data.optLong("at", 0);
        if (at <= 0) return null;
        try {
            JSONObject out = new JSONObject();
            out.put("at", at);
            out.put("hidden", data.optJSONObject("hidden") == null ? new JSONObject() : data.optJSONObject("hidden"));
            out.put("order", data.optJSONObject("order") == null ? new JSONObject() : data.optJSONObject("order"));
            JSONArray groups;
            if (data.optJSONArray("groups") == null) groups = new JSONArray();
            else groups = data.optJSONArray("groups");

            JSONArray capped = new JSONArray();
            // Groups past MAX_GROUPS are dropped and null entries are skipped; trimming a group's
            // keys changes only this freshly parsed copy, not stored data.
            for (int gi = 0; gi < Math.min(groups.length(), LayoutPrefs.MAX_GROUPS); gi++) {
                JSONObject g = groups.optJSONObject(gi);
                if (g != null) {
                    JSONArray keys = g.optJSONArray("keys");
                    if (keys != null && keys.length() > LayoutPrefs.MAX_GROUP_KEYS) {
                        JSONArray trimmedK = new JSONArray();
                        for (int i = 0; i < LayoutPrefs.MAX_GROUP_KEYS; i++) trimmedK.put(keys.opt(i));
                        g.put("keys", trimmedK);
                    }
                    capped.put(g);
                }
            }
            groups = capped;
            out.put("groups", groups);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    /** الأحدث يغلب ككتلة. */
    public static JSONObject mergeLayout(JSONObject local, JSONObject snap) {
        // Compares whole roots, not single scopes or groups; a missing "at" counts as 0, so either
        // side with a stamp beats an unstamped one.
        if (snap == null) return local;
        if (local == null) return snap;
        return snap.optLong("at", 0) > local.optLong("at", 0) ? snap : local;
    }

    /** المفاتيح المخفية في نطاق. */
    public static List<String> hiddenKeys(Context context, String scope) {
        // Returns a new mutable list, empty when the scope has no entry; setHiddenFlag edits it
        // directly.
        return stringList(loadRaw(context).optJSONObject("hidden"), scope);
    }

    /** ترتيب المفاتيح المحفوظ في نطاق. */
    public static List<String> orderKeys(Context context, String scope) {
        return stringList(loadRaw(context).optJSONObject("order"), scope);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setHidden(Context context, String scope, List<String> keys) {
        JSONObject data = loadRaw(context);
        try {
            JSONObject hidden = data.optJSONObject("hidden");
            if (hidden == null) hidden = new JSONObject();
            // Replaces the whole hidden list for this scope; a null keys argument stores an empty
            // array and so shows every item.
            hidden.put(scope, new JSONArray(keys == null ? new ArrayList<String>() : keys));
            data.put("hidden", hidden);
        } catch (Exception ignored) {
        }
        saveRaw(context, data);
    }

    public static void setHiddenFlag(Context context, String scope, String id, boolean hide) {
        List<String> hidden = hiddenKeys(context, scope);
        int i = hidden.indexOf(id);
        // Returns early when the flag already matches, which skips the write and the sync request.
        if (hide && i < 0) hidden.add(id);
        else if (!hide && i >= 0) hidden.remove(i);
        else return; // لا تغيّر
        setHidden(context, scope, hidden);
    }

    public static void setOrder(Context context, String scope, List<String> ids) {
        JSONObject data = loadRaw(context);
        try {
            JSONObject order = data.optJSONObject("order");
            if (order == null) order = new JSONObject();
            // Replaces the scope's saved order completely; ids not listed are still shown after
            // it, in source order, by computeOrder.
            order.put(scope, new JSONArray(ids == null ? new ArrayList<String>() : ids));
            data.put("order", order);
        } catch (Exception ignored) {
        }
        saveRaw(context, data);
    }

    /** يحفظ الجذر مع ختم الوقت ثم يطلب مزامنة. */
    private static void saveRaw(Context context, JSONObject data) {
        // The timestamp set here lets mergeLayout prefer local edits over older server snapshots.
        // Sync.soon runs even when the write failed.
        try {
            data.put("at", System.currentTimeMillis());
            prefs(context).edit().putString(KEY_DATA, data.toString()).apply();
        } catch (Exception e) {
            ErrorLog.log("LayoutPrefs", e.getMessage() == null ? "save failed" : e.getMessage());
        }
        Sync.soon();
    }

    private static java.util.List<String> stringList(JSONObject obj, String scope) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // A null object or scope gives an empty mutable list, and array entries with no value are
        // skipped.
        if (obj == null || scope == null) return out;
        JSONArray arr = obj.optJSONArray(scope);
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            String s = arr.optString(i, null);
            if (s != null) out.add(s);
        }
        return out;
    }

}
