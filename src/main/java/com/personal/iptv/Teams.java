/*
 * Keeps the user's favourite teams as JSON strings in one preferences file, keyed by "t:" plus the
 * team id. A second file keeps a stamp for each key: the time it was last added or removed, and
 * whether it was a removal. all and ids read the favourites back in stamp order. toggle flips
 * membership and rewrites the stamp, and payload, merge and mergeInto exchange these entries with
 * a remote JSON array, where the newer stamp wins. Static helpers filter and order fixture lists
 * by favourites, and a repeating tick started by init adds automatic reminders for upcoming
 * favourite matches.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Teams {

    /**
     * Maps "t:<id>" to a Team JSON string; only keys of current favourites are present here.
     */
    private final SharedPreferences prefs;

    public Teams(Context c) {
        prefs = c.getApplicationContext().getSharedPreferences("iptv_teams", Context.MODE_PRIVATE);
        // Holds the same keys as prefs, plus keys of removed teams, stored as tombstones with
        // "del" set to true.
        stamps = c.getApplicationContext().getSharedPreferences("iptv_teams_stamp", Context.MODE_PRIVATE);
    }

    /**
     * Immutable value; null strings become empty, so display and json never see null.
     */
    public static final class Team {
        final int id; final String name; final String nameEn; final String logo;
        public Team(int id, String name, String nameEn, String logo) {
            this.id = id; this.name = name == null ? "" : name;
            this.nameEn = nameEn == null ? "" : nameEn;
            this.logo = logo == null ? "" : logo;
        }
        public String display(boolean english) {
            // Falls back to name when English is asked for but nameEn is empty.
            return english && !nameEn.isEmpty() ? nameEn : name;
        }
        /**
         * Returns null only for null input; missing fields give id 0 and empty strings, which all
         * and merge treat as unusable.
         */
        public static Team from(JSONObject o) {
            return o == null ? null
                    : new Team(o.optInt("id"), o.optString("name"),
                               o.optString("nameEn"), o.optString("logo"));
        }
        public JSONObject json() {
            // Any exception yields an empty object instead of propagating to the caller.
            try { return new JSONObject().put("id", id).put("name", name)
                    .put("nameEn", nameEn).put("logo", logo); }
            catch (Exception e) { return new JSONObject(); }
        }
    }

    /**
     * mergeInto relies on this two-character prefix when it parses the id back with substring(2).
     */
    public static String key(int teamId) { return "t:" + teamId; }

    private long at(String key) {
        JSONObject o = parse(stamps.getString(key, null));
        // A missing or unreadable stamp gives 1, so such teams sort before any team stamped with a
        // real time.
        return o != null ? o.optLong("at", 1L) : 1L;
    }

    /**
     * Accepts a JSONObject, or anything whose string form is JSON text; null or unparsable input
     * gives null.
     */
    private static JSONObject parse(Object o) {
        if (o == null) return null;
        if (o instanceof JSONObject) return (JSONObject) o;
        try { return new JSONObject(String.valueOf(o)); } catch (Exception e) { return null; }
    }

    /**
     * Returns favourites from the oldest stamp to the newest, dropping entries that don't parse or
     * have id 0.
     */
    public List<Team> all() {
        List<Object[]> raw = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Team t = Team.from(parse(e.getValue()));
            if (t == null || t.id == 0) continue;
            raw.add(new Object[]{t, at(e.getKey())});
        }

        // The sort is stable, so teams with equal stamps keep the iteration order of getAll.
        Collections.sort(raw, (a, b) ->
                Long.compare((Long) a[1], (Long) b[1]));
        List<Team> out = new ArrayList<>();
        for (Object[] r : raw) out.add((Team) r[0]);
        return out;
    }

    public boolean contains(int teamId) {
        // Id 0 is never a favourite, even if such a key were stored.
        return teamId != 0 && prefs.contains(key(teamId));
    }

    public Set<Integer> ids() {
        Set<Integer> out = new HashSet<>();
        // Goes through all(), so each call parses every stored entry again.
        for (Team t : all()) out.add(t.id);
        return out;
    }

    /**
     * Adds the team when absent and removes it when present; removal also clears the team's
     * automatic reminders. Returns true when the team was added.
     */
    public boolean toggle(android.content.Context app, Team team) {
        String k = key(team.id);
        boolean wasThere = prefs.contains(k);
        boolean nowAdded = !wasThere;
        if (!wasThere) {
            prefs.edit().putString(k, team.json().toString()).apply();
        } else {
            prefs.edit().remove(k).apply();
            Reminders.removeAuto(app, team.id);
        }
        // The stamp records the current time, with "del" true on removal, so payload can send the
        // deletion. If building the JSON fails, the old stamp stays.
        try {
            stamps.edit().putString(k, new JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("del", wasThere).toString()).apply();
        } catch (Exception ignored) { }
        Sync.soon();
        return nowAdded;
    }


    private static final long TICK_MS = 30 * 60_000L;

    /**
     * Re-posts itself after each run, so ticks repeat every 30 minutes; init schedules the first
     * one 9 s out.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() { tick(); Net.MAIN.postDelayed(this, TICK_MS); }
    };

    private static android.content.Context app;

    public static void init(android.content.Context context) {
        // Keeps the application context that tick and its callback use later.
        app = context.getApplicationContext();
        Net.MAIN.postDelayed(TICK, 9_000L);
    }

    /**
     * Does nothing until init has run, credentials exist and at least one favourite is stored;
     * only a non-null fixture list reaches remind.
     */
    public static void tick() {
        if (app == null) return;
        if (!new SessionStore(app).hasCredentials()) return;
        Teams mine = new Teams(app);
        if (mine.ids().isEmpty()) return;
        Fixtures.load(true, l -> {
            if (l != null) remind(app, l);
        });
    }

    public static int remind(android.content.Context c,
                             List<Fixtures.Match> items) {
        // Returns how many reminders Reminders.addAutoMatch reported as added.
        Set<Integer> ids = new Teams(c).ids();
        long now = System.currentTimeMillis() / 1000;
        int n = 0;
        for (Fixtures.Match m : autoReminders(items, ids, now)) {
            // When both sides are favourites, the home team id is attached.
            int fav = ids.contains(m.homeId) ? m.homeId : m.awayId;
            if (Reminders.addAutoMatch(c, m, fav)) n++;
        }
        return n;
    }

    /**
     * Pure filter: it keeps upcoming favourite matches that start at least 60 s after nowSec. With
     * nowSec 1000, a start of 1059 is dropped and 1060 is kept.
     */
    public static List<Fixtures.Match> autoReminders(
            List<Fixtures.Match> items, Set<Integer> ids, long nowSec) {
        List<Fixtures.Match> out = new ArrayList<>();
        if (items == null || ids == null || ids.isEmpty()) return out;
        for (Fixtures.Match m : items) {
            if (!m.pre() || m.start < nowSec + 60 || !fav(m, ids)) continue;
            out.add(m);
        }
        return out;
    }


    public static boolean fav(Fixtures.Match m, Set<Integer> ids) {
        // A null set or a team id of 0 never counts as a favourite.
        return ids != null && ((m.homeId != 0 && ids.contains(m.homeId))
                || (m.awayId != 0 && ids.contains(m.awayId)));
    }



    /**
     * Keeps favourite matches that are live or start today or later in tz, optionally narrowed by
     * a search over both team names in both languages, and orders them by start.
     */
    public static List<Fixtures.Match> mine(List<Fixtures.Match> items,
                                             Set<Integer> ids, String q,
                                             long nowSec, TimeZone tz) {
        List<Fixtures.Match> out = new ArrayList<>();
        if (items == null) return out;
        long today = Fixtures.dayIndex(nowSec, tz);
        for (Fixtures.Match m : items) {
            if (!fav(m, ids)) continue;
            // The comparison uses day indexes, not seconds, so a match that began earlier today
            // stays listed.
            if (!m.live() && Fixtures.dayIndex(m.start, tz) < today) continue;
            if (q != null && !q.isEmpty()
                    && !Search.matches(m.home + " " + m.away + " "
                            + m.homeEn + " " + m.awayEn, q)) continue;
            out.add(m);
        }
        Collections.sort(out, Teams::compareMine);
        return out;
    }

    public static List<Fixtures.Match> pinned(List<Fixtures.Match> items,
                                               Set<Integer> ids) {
        List<Fixtures.Match> out = new ArrayList<>();
        for (Fixtures.Match m : items) if (fav(m, ids)) out.add(m);
        Collections.sort(out, Teams::comparePinned);
        return out;
    }

    private static final int NOW_MAX = 12;
    /**
     * Keeps every live match, and pre-match ones starting within 30 minutes or less than 10
     * minutes ago. With nowSec 10000, starts 9401 to 11799 pass. The ids only affect ordering.
     */
    public static List<Fixtures.Match> now(List<Fixtures.Match> items,
                                            Set<Integer> ids, long nowSec) {
        List<Fixtures.Match> out = new ArrayList<>();
        if (items == null) return out;
        for (Fixtures.Match m : items) {
            boolean keepKickoff;
            if (m.live()) keepKickoff = true;
            else if (m.pre()) keepKickoff = m.start - nowSec < 1800
                            && m.start > nowSec - 600;
            else keepKickoff = false;
            if (keepKickoff) out.add(m);
        }
        Collections.sort(out, (a, b) -> compareNow(ids, a, b));
        // Copies the sublist so the result is not a view of the longer list.
        if (out.size() > NOW_MAX) out = new ArrayList<>(out.subList(0, NOW_MAX));
        return out;
    }

    // Applies remote entries whose "at" stamp is newer than the local one; returns whether any team changed.
    public static boolean merge(Map<String, String> values, Map<String, String> marks, JSONArray remote) throws JSONException {
        // Modifies values and marks in place. The mark takes the remote stamp even when values end
        // up unchanged.
        if (remote == null) return false;
        boolean changed = false;
        for (int i = 0; i < remote.length(); i++) {
            JSONObject o = remote.optJSONObject(i);
            if (o == null) continue;
            String k = o.optString("k");
            long at = o.optLong("at");
            JSONObject mark = parse(marks.get(k));
            long known = mark == null ? 0L : mark.optLong("at");
            // Equal stamps are skipped, so the local entry wins ties; a key with no mark counts as
            // 0.
            if (k.isEmpty() || at <= known) continue;
            boolean del = o.optBoolean("del");
            marks.put(k, new JSONObject().put("at", at).put("del", del).toString());
            if (del) {
                // Deleting a key that wasn't present updates only the mark and doesn't count as a
                // change.
                if (values.remove(k) == null) continue;
            } else {
                JSONObject item = o.optJSONObject("item");
                // An add with no item or with id 0 leaves values untouched.
                if (item == null || item.optInt("id") == 0) continue;
                values.put(k, item.toString());
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Emits one entry per stored team, with k, at and item, then one del entry per tombstone whose
     * key is not stored. This is the shape merge reads.
     */
    public static JSONArray payload(Map<String, ?> values, Map<String, ?> marks) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<String, ?> e : values.entrySet()) {
            JSONObject mark = parse(marks.get(e.getKey()));
            long at = 1L;
            // Raises the stamp to at least 1, so it beats a receiver that has no mark (known 0).
            if (mark != null) at = Math.max(1L, mark.optLong("at", 1L));
            JSONObject item = parse(e.getValue());
            if (item == null) continue;
            out.put(new JSONObject().put("k", e.getKey()).put("at", at).put("item", item));
        }
        for (Map.Entry<String, ?> e : marks.entrySet()) {
            JSONObject mark = parse(e.getValue());
            if (mark != null && mark.optBoolean("del") && !values.containsKey(e.getKey()))
                out.put(new JSONObject().put("k", e.getKey()).put("at", mark.optLong("at")).put("del", true));
        }
        return out;
    }

    /**
     * Reads both files into string maps, merges, then clears and rewrites both files. It clears
     * automatic reminders for every team key that was present before but is absent after.
     */
    public boolean mergeInto(android.content.Context context, JSONArray remote) throws JSONException {
        Map<String, String> values = new HashMap<>();
        Map<String, String> marks = new HashMap<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) values.put(e.getKey(), String.valueOf(e.getValue()));
        for (Map.Entry<String, ?> e : stamps.getAll().entrySet()) marks.put(e.getKey(), String.valueOf(e.getValue()));
        Set<String> before = new HashSet<>(values.keySet());
        boolean changed = merge(values, marks, remote);
        // Clearing first means keys dropped by merge also disappear from the files; the two
        // applies are separate writes.
        SharedPreferences.Editor tw = prefs.edit().clear(), sw = stamps.edit().clear();
        for (Map.Entry<String, String> e : values.entrySet()) tw.putString(e.getKey(), e.getValue());
        for (Map.Entry<String, String> e : marks.entrySet()) sw.putString(e.getKey(), e.getValue());
        tw.apply(); sw.apply();
        for (String key : before) if (!values.containsKey(key))
            try { Reminders.removeAuto(context, Integer.parseInt(key.substring(2))); } catch (Exception ignored) { }
        return changed;
    }

    public Map<String, ?> raw() { return prefs.getAll(); }
    final SharedPreferences stamps;


    /**
     * Searching takes priority over having favourites; each text goes through I18n.t.
     */
    public static String emptyText(boolean anyFav, boolean searching) {
        if (searching) return I18n.t("لا توجد نتائج");
        if (anyFav) return I18n.t("لا توجد مباريات لفرقك في الأيام القادمة");
        return I18n.t("لم تختر أي فريق بعد. افتح أي مباراة واختر ★ بجانب الفريق");
    }

    private static int compareMine(Fixtures.Match a, Fixtures.Match b) {
        return Long.compare(a.start, b.start);
    }

    private static int comparePinned(Fixtures.Match a, Fixtures.Match b) {
        return Long.compare(a.start, b.start);
    }

    /**
     * Favourites come first, then live matches, then the earlier start. For example, an upcoming
     * favourite sorts ahead of a live non-favourite.
     */
    private static int compareNow(Set<Integer> ids, Fixtures.Match a, Fixtures.Match b) {
        boolean fa = fav(a, ids), fb = fav(b, ids);
        if (fa != fb) return Boolean.compare(fb, fa);
        if (a.live() != b.live()) return Boolean.compare(b.live(), a.live());
        return Long.compare(a.start, b.start);
    }

    public static void toast(android.content.Context c, String msg) {
        android.widget.Toast.makeText(c.getApplicationContext(), msg,
                android.widget.Toast.LENGTH_LONG).show();
    }

    /**
     * Builds the add or the remove message around the team name, with I18n.t on each fixed part.
     */
    public static String toggleText(boolean nowAdded, String name) {
        return nowAdded ? I18n.t("أُضيف إلى فرقي:") + " " + name + " "
                + I18n.t("— سيتم تذكيرك قبل كل مباراة")
                : I18n.t("أُزيل من فرقي:") + " " + name;
    }


}
