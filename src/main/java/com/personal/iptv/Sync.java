/*
 * Keeps favourites, watch progress, watch-later, teams, library order and layout in step with a
 * sync server, and caches per-title metadata from the same service. init must run first: it
 * captures the application context, schedules a first sync after 2.5 s and one every five minutes.
 * soon debounces bursts, and now hands the work to Net.EXECUTOR. runSyncNow uses begin and end so
 * one sync runs at a time, calls run to push local state and merge the reply, then posts onChanged
 * and the Done callback to the main thread.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cross-device sync of favourites, watch progress, watch-later, teams,
 * favourite order and layout. Server + username + password are never sent;
 * the user is identified by an opaque uid derived from the login triple via
 * FNV-1a hashes (see SyncHash).
 *
 * Every item carries a timestamp; the latest one wins, per item.
 */
final class Sync {

    /**
     * Reports true only when run finished without throwing; a sync skipped because another was
     * running reports false.
     */
    public interface Done {
        void done(boolean ok);
    }

    /** Item fields carried by sync. */
    private static final String[] SLIM = {
            "id", "name", "type", "extension", "imageUrl", "categoryId",
            "rating", "seriesId", "description", "addedAt"
    };

    /**
     * Five minutes, 300,000 ms, between periodic syncs.
     */
    private static final long PERIOD = 5 * 60_000L;
    /**
     * soon waits 4 s after its last call before syncing.
     */
    private static final long DEBOUNCE = 4_000L;

    static final String META_PREFS = "hooksha_meta3"; // cached metadata
    private static final int META_MAX = 600;
    /**
     * Fourteen days in ms; a cached entry saved at time T is served until T plus 1,209,600,000.
     */
    private static final long META_TTL = 14L * 24 * 3600_000L;
    /**
     * volatile because run reads it on the executor thread; the progress merge skips this key so a
     * remote update cannot move the position of the item being played.
     */
    static volatile String playing; // progress key currently playing
    /**
     * Null until init runs; soon then does nothing and now reports failure.
     */
    private static Context app;

    /**
     * Runs on the executor. When begin returns false another sync holds the slot, so run is
     * skipped and done gets false.
     */
    static void runSyncNow(Done done) {
        boolean changed = false, ok = false;
        if (begin()) {
            try {
                changed = run(app);
                ok = true;
            } catch (Exception e) {
                // The exception is logged and not rethrown, so ok stays false and done still
                // fires.
                ErrorLog.log("Sync",
                        e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                // Releasing the slot in finally matters: if run threw without it, every later
                // begin would return false.
                end();
            }
        }
        final boolean c = changed, o = ok;
        // onChanged runs before done, both on the main thread.
        Net.MAIN.post(() -> {
            if (c && onChanged != null) onChanged.run();
            if (done != null) done.done(o);
        });
    }

    /** Fetches metadata for a title from the server, cached locally for META_TTL
     *  and capped at META_MAX entries (oldest evicted first). */
    public static JSONObject meta(Context ctx, String type, String name) throws Exception {
        android.content.SharedPreferences p = metaPrefs(ctx);
        // The cache key uses the raw type, while the request below sends "series" only for that
        // exact value and "movie" for anything else.
        String k = type + ":" + name;
        JSONObject hit = parse(p.getString(k, null));
        // An entry counts only if younger than META_TTL and still holding a "v" object; otherwise
        // the server is asked again.
        if (hit != null && System.currentTimeMillis() - hit.optLong("at") < META_TTL
                && hit.optJSONObject("v") != null) {
            return hit.optJSONObject("v");
        }
        JSONObject v = new JSONObject(Net.request(
                "https://sync.example/api/v1/meta",
                new JSONObject().put("type", "series".equals(type) ? "series" : "movie")
                        .put("name", name).toString()));
        // Nothing is written until apply, so the size check below still sees the store as it was
        // before this entry.
        android.content.SharedPreferences.Editor e = p.edit()
                .putString(k, new JSONObject().put("at", System.currentTimeMillis()).put("v", v).toString());
        Map<String, ?> all = p.getAll();
        // The new key adds one only if it is not already stored. Example: 600 entries and a new
        // key give size 601, so one oldest entry is removed.
        int size = all.size() + (all.containsKey(k) ? 0 : 1);
        if (size > META_MAX) {
            List<Object[]> keys = new ArrayList<>();
            for (Map.Entry<String, ?> en : all.entrySet()) {
                // The key being written is never an eviction candidate.
                if (en.getKey().equals(k)) continue;
                JSONObject w = parse(en.getValue());
                // Entries that fail to parse get time 0 and are evicted first.
                keys.add(new Object[]{en.getKey(), w == null ? 0L : w.optLong("at")});
            }
            Collections.sort(keys, (a, b) -> Long.compare((long) a[1], (long) b[1]));
            for (int i = 0; i < (size - META_MAX) && i < keys.size(); i++)
                e.remove((String) keys.get(i)[0]);
        }
        e.apply();
        return v;
    }

    // One-time wipe of the older meta stores, once per process.
    private static boolean oldMetaDropped;
    /**
     * oldMetaDropped is reset only by a process restart, so the two older stores are cleared once
     * on each launch.
     */
    private static android.content.SharedPreferences metaPrefs(Context ctx) {
        Context a = ctx.getApplicationContext();
        if (!oldMetaDropped) {
            a.getSharedPreferences("hooksha_meta", 0).edit().clear().apply();
            a.getSharedPreferences("hooksha_meta2", 0).edit().clear().apply();
            oldMetaDropped = true;
        }
        return a.getSharedPreferences(META_PREFS, 0);
    }

    public static void clearMeta(Context ctx) {
        metaPrefs(ctx).edit().clear().apply();
    }

    /**
     * 0 until a sync completes; written at the end of run.
     */
    public static long lastSync(Context ctx) {
        return prefs(ctx).getLong("lastSync", 0);
    }

    /**
     * Set elsewhere; called on the main thread after a sync changed local data.
     */
    static Runnable onChanged;

    /**
     * A single instance so soon can cancel a pending post by identity.
     */
    private static final Runnable RUN = () -> now(null);
    // Periodic safety net so changes land even without a button press.
    private static final Runnable PERIODIC = new Runnable() {
        // Reposts itself after each run, so one init starts an endless five-minute chain; now only
        // queues work, so the main thread is not blocked.
        @Override
        public void run() {
            now(null);
            Net.MAIN.postDelayed(this, PERIOD);
        }
    };

    private Sync() {}

    public static void init(Context ctx) {
        app = ctx.getApplicationContext();
        Net.MAIN.postDelayed(RUN, 2500);
        Net.MAIN.postDelayed(PERIODIC, PERIOD);
    }

    /** Debounced — collapses bursts of changes into one sync. */
    public static void soon() {
        if (app == null) return;
        // Removing before reposting collapses bursts: calls at 0, 1 and 3 s produce one sync at 7
        // s.
        Net.MAIN.removeCallbacks(RUN);
        Net.MAIN.postDelayed(RUN, DEBOUNCE);
    }

    /** Immediate, runs off the main thread; `done` (on main) reports success and
     *  `onChanged` fires if anything merged. */
    public static void now(Done done) {
        if (app == null) {
            // This early failure is reported on the caller's thread, not on main.
            if (done != null) done.done(false);
            return;
        }
        Net.EXECUTOR.execute(() -> runSyncNow(done));
    }

    /** True if this caller should run the sync; false if one is already running. */
    public static synchronized boolean begin() {
        // Called under the class lock, so two threads cannot both see syncing false.
        if (syncing) return false;
        syncing = true;
        return true;
    }

    public static synchronized void end() { syncing = false; }

    private static boolean syncing;

    // Pushes local state, merges the server's reply and returns whether local
    // data changed. Removals are stored with explicit `del` flags, so a local
    // removal pushes a deletion instead of coming back from the next merge.
    private static boolean run(Context ctx) throws Exception {
        SessionStore session = new SessionStore(ctx);
        // Without login nothing is sent and false is returned; lastSync is not updated, yet
        // runSyncNow reports success.
        if (!session.hasCredentials()) return false;

        FavoriteStore fav = new FavoriteStore(ctx);
        WatchProgressStore prog = new WatchProgressStore(ctx);
        // These snapshots are taken before the request; the merge compares server stamps against
        // them, not against live values.
        Map<String, ?> favAll = fav.raw();
        Map<String, ?> favStamps = fav.stamps.getAll();
        Map<String, ?> progAll = prog.raw();
        Map<String, ?> doneAll = prog.done.getAll();

        JSONArray favs = new JSONArray();
        for (Map.Entry<String, ?> e : favAll.entrySet()) {
            JSONObject snap = parse(favStamps.get(e.getKey()));
            // A missing or zero stamp is sent as 1, so any real server stamp beats an unstamped
            // local item.
            long at = snap == null ? 1 : Math.max(1, snap.optLong("at", 1));
            favs.put(new JSONObject()
                    .put("k", e.getKey())
                    .put("at", at)
                    .put("item", slim(parse(e.getValue()))));
        }
        // Removals we already know about but the server may not have seen yet.
        for (Map.Entry<String, ?> e : favStamps.entrySet()) {
            JSONObject snap = parse(e.getValue());
            // A tombstone is pushed only while the key is absent locally; a re-added key was
            // already sent by the loop above.
            if (snap != null && snap.optBoolean("del") && !favAll.containsKey(e.getKey())) {
                favs.put(new JSONObject().put("k", e.getKey()).put("at", snap.optLong("at")).put("del", true));
            }
        }
        JSONArray progOut = new JSONArray();
        for (Map.Entry<String, ?> e : progAll.entrySet()) {
            JSONObject item = parse(e.getValue());
            // Progress rows that fail to parse or lack an id are not pushed.
            if (item == null || !item.has("id")) continue;
            progOut.put(new JSONObject()
                    .put("k", e.getKey())
                    .put("item", slim(item))
                    .put("position", item.optLong("position"))
                    .put("duration", item.optLong("duration"))
                    .put("updatedAt", Math.max(1, item.optLong("updatedAt", 1))));
        }
        // Completion tombstones for items we already removed locally.
        for (Map.Entry<String, ?> e : doneAll.entrySet()) {
            // A done marker whose key still has a progress row is not pushed; the row itself went
            // out above.
            if (progAll.containsKey(e.getKey())) continue;
            progOut.put(new JSONObject()
                    .put("k", e.getKey())
                    .put("updatedAt", ((Number) e.getValue()).longValue())
                    .put("done", true));
        }

        // Watch-later list — same timestamp contract as favourites and progress.
        WatchLaterStore later = new WatchLaterStore(ctx);
        Map<String, ?> laterAll = later.raw();
        Map<String, ?> laterStamps = later.stamps.getAll();
        JSONArray laterOut = new JSONArray();
        for (Map.Entry<String, ?> e : laterAll.entrySet()) {
            JSONObject snap = parse(laterStamps.get(e.getKey()));
            long at = snap == null ? 1 : Math.max(1, snap.optLong("at", 1));
            laterOut.put(new JSONObject().put("k", e.getKey()).put("at", at).put("item", slim(parse(e.getValue()))));
        }
        for (Map.Entry<String, ?> e : laterStamps.entrySet()) {
            JSONObject snap = parse(e.getValue());
            if (snap != null && snap.optBoolean("del") && !laterAll.containsKey(e.getKey()))
                laterOut.put(new JSONObject().put("k", e.getKey()).put("at", snap.optLong("at")).put("del", true));
        }

        JSONObject body = new JSONObject()
                .put("uid", SyncHash.uid(session.server(), session.username(), session.password()))
                .put("favs", favs)
                .put("prog", progOut)
                .put("later", laterOut);
        Teams teams = new Teams(ctx);
        body.put("teams", Teams.payload(teams.raw(), teams.stamps.getAll()));
        // Library order — synced only once the user actually arranged it, so a
        // never-customised install can't overwrite another device's arrangement.
        FavoriteStore orderStore = new FavoriteStore(ctx);
        // A zero or missing "at" means the order was never arranged on this device, so it is not
        // sent.
        if (orderStore.orderJson().optLong("at") > 0)
            body.put("favOrder", orderStore.orderJson());
        // Layout prefs, if there are any to send.
        JSONObject layoutOut = LayoutPrefs.syncPayload(ctx);
        if (layoutOut != null) body.put("layout", layoutOut);

        JSONObject out = new JSONObject(Net.request("https://sync.example/api/v1/sync", body.toString()));
        JSONArray fOut = out.optJSONArray("favs");
        JSONArray pOut = out.optJSONArray("prog");
        JSONArray lOut = out.optJSONArray("later");
        // favs and prog are required; when either is missing the server's error text, or "bad
        // reply", is thrown before anything is merged. A missing later array only skips that
        // merge.
        if (fOut == null || pOut == null) throw new Exception(out.optString("error", "bad reply"));

        boolean changed = false;
        // Team favourites.
        if (teams.mergeInto(ctx, out.optJSONArray("teams"))) {
            // Favourites merged from another device get their match reminders now.
            Net.MAIN.post(Teams::tick);
            changed = true;
        }
        // Library order.
        if (orderStore.mergeOrder(out.optJSONObject("favOrder"))) changed = true;
        // Layout prefs.
        if (LayoutPrefs.mergeFromServer(ctx, out.optJSONObject("layout"))) changed = true;

        // Watch-later — last write wins, exactly like favourites.
        if (lOut != null) {
            SharedPreferences.Editor lst = later.stamps.edit();
            for (int i = 0; i < lOut.length(); i++) {
                JSONObject o = lOut.optJSONObject(i);
                if (o == null) continue;
                String k = o.optString("k");
                long at = o.optLong("at");
                JSONObject snapNow = parse(laterStamps.get(k));
                long have = snapNow == null ? 0 : snapNow.optLong("at");
                // Empty keys and stamps not newer than the local snapshot are skipped, so ties
                // keep the local state. Example: local 500 and server 500 is skipped, server 600
                // is applied.
                if (k.isEmpty() || at <= have) continue;
                boolean del = o.optBoolean("del");
                // The stamp advances before the item is checked, so an entry skipped below still
                // raises the local stamp.
                lst.putString(k, new JSONObject().put("at", at).put("del", del).toString());
                if (del) {
                    // A deletion for a key this device never had only records the tombstone.
                    if (!laterAll.containsKey(k)) continue;
                    later.removeRaw(k);
                    changed = true;
                } else {
                    JSONObject it = o.optJSONObject("item");
                    if (it == null || !it.has("id")) continue;
                    later.putRaw(k, it);
                    changed = true;
                }
            }
            lst.apply();
        }

        // Favourites — adds AND removals follow latest-wins.
        SharedPreferences.Editor fst = fav.stamps.edit();
        for (int i = 0; i < fOut.length(); i++) {
            JSONObject o = fOut.optJSONObject(i);
            if (o == null) continue;
            String k = o.optString("k");
            long at = o.optLong("at");
            JSONObject snapNow = parse(favStamps.get(k));
            long have = snapNow == null ? 0 : snapNow.optLong("at");
            if (k.isEmpty() || at <= have) continue;

            boolean del = o.optBoolean("del");
            // The server stamp and del flag replace the local stamp, so the next push sends the
            // merged state.
            fst.putString(k, new JSONObject().put("at", at).put("del", del).toString());
            if (del) {
                // Deleting an absent key only stores the tombstone and leaves changed untouched.
                if (!favAll.containsKey(k)) continue;
                fav.removeRaw(k);
                changed = true;
            } else {
                JSONObject item = o.optJSONObject("item");
                if (item == null || !item.has("id")) continue;
                fav.putRaw(k, item);
                changed = true;
            }
        }
        fst.apply();

        // Watch progress.
        SharedPreferences.Editor pst = prog.done.edit();
        for (int i = 0; i < pOut.length(); i++) {
            JSONObject o = pOut.optJSONObject(i);
            if (o == null) continue;
            String k = o.optString("k");
            long at = o.optLong("updatedAt");
            JSONObject localItem = parse(progAll.get(k));
            Object tomb = doneAll.get(k);
            // have is the newer of the local progress time and the local done marker. Example:
            // progress at 900 and done at 700 keep any server entry at or below 900 out.
            long have = Math.max(localItem == null ? 0 : localItem.optLong("updatedAt"),
                    tomb instanceof Number ? ((Number) tomb).longValue() : 0);
            if (k.isEmpty() || at <= have) continue;
            // Checked after the timestamp test, so the item being played keeps its local state
            // until a later sync.
            if (k.equals(playing)) continue; // watching this right now — don't overwrite

            // A newer done marker drops the local row and records the server time, so the item
            // stays gone on the next push.
            if (o.optBoolean("done")) {
                if (localItem != null) {
                    prog.removeRaw(k);
                    changed = true;
                }
                pst.putLong(k, at);
            } else {
                JSONObject item = o.optJSONObject("item");
                if (item == null || !item.has("id")) continue;
                JSONObject entry = new JSONObject();
                // Only SLIM fields are copied; position, duration and the server's updatedAt come
                // from the envelope.
                for (String f : SLIM) {
                    if (item.has(f)) entry.put(f, item.get(f));
                }
                entry.put("position", o.optLong("position"))
                        .put("duration", o.optLong("duration"))
                        .put("updatedAt", at);
                prog.putRaw(k, entry);
                changed = true;
            }
        }
        pst.apply();

        // Written only after every merge has run without throwing.
        prefs(ctx).edit().putLong("lastSync", System.currentTimeMillis()).apply();
        return changed;
    }

    /**
     * Takes any stored value by its string form; null or invalid JSON gives null, so corrupt
     * entries look absent.
     */
    private static JSONObject parse(Object s) {
        if (s == null) return null;
        try { return new JSONObject(String.valueOf(s)); } catch (Exception e) { return null; }
    }

    private static android.content.SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences("hooksha_sync", 0);
    }

    public static JSONObject slim(JSONObject src) throws JSONException {
        JSONObject out = new JSONObject();
        // A null item pushes an empty object rather than failing.
        if (src == null) return out;
        for (String f : SLIM) {
            Object v = src.opt(f);
            // Missing fields, JSON null and empty strings are dropped to keep the payload small.
            if (v == null || v == JSONObject.NULL) continue;
            if (v instanceof String && ((String) v).isEmpty()) continue;
            // A zero seriesId or addedAt carries nothing; skip it.
            if (("seriesId".equals(f) || "addedAt".equals(f)) && v instanceof Number
                    && ((Number) v).longValue() == 0) continue;
            out.put(f, v);
        }
        return out;
    }
}
