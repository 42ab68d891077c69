package com.personal.iptv;

import android.content.Context;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Title matching and recent search history. */
final class Search {
    private Search() { }

    /** true when every space-separated word of the query occurs in the normalised name. */
    public static boolean matches(String name, String q) {
        if (q == null || q.isEmpty()) return true;
        String n = normName(name);
        for (String t : q.split(" ")) if (!n.contains(t)) return false;
        return true;
    }

    /** memoised norm(); the cache is cleared once it grows past 60000 entries. */
    private static final Map<String, String> NORM_CACHE = new ConcurrentHashMap<>();

    public static String normName(String s) {
        if (s == null) return "";
        String hit = NORM_CACHE.get(s);
        if (hit != null) return hit;
        if (NORM_CACHE.size() > 60_000) NORM_CACHE.clear();
        hit = norm(s);
        NORM_CACHE.put(s, hit);
        return hit;
    }

    /** lowercase, marks stripped, alef/yeh/teh-marbuta/tatweel unified, only letters and digits,
     *  single spaces. */
    public static String norm(String s) {
        if (s == null) return "";
        s = Normalizer.normalize(s, Normalizer.Form.NFD).toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            int ty = Character.getType(c);
            if (ty == Character.NON_SPACING_MARK
                    || c == '\u0640' ) continue;
            if      (c == '\u0623' || c == '\u0625' || c == '\u0622' || c == '\u0671') c = '\u0627';
            else if (c == '\u0629') c = '\u0647';
            else if (c == '\u0649' ) c = '\u064A';
            else if (c == '\u0624') c = '\u0648';
            else if (c == '\u0626') c = '\u064A';
            if (!Character.isLetterOrDigit(c)) c = ' ';
            b.append(c);
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    // --- recent searches -----------
    private static final String HISTORY_PREFS = "search_history";
    private static final String HISTORY_KEY = "queries";
    private static final int HISTORY_MAX = 5;
    private static final String SEP = "\u0001"; // separator that is never typed

    public static void remember(Context c, String q) {
        if (c == null || q == null) return;
        q = q.trim();
        if (q.length() < 2) return;
        LinkedHashSet<String> hs = new LinkedHashSet<>();
        hs.add(q);
        hs.addAll(history(c)); // newest first, no duplicates
        List<String> out = new ArrayList<>(hs);
        while (out.size() > HISTORY_MAX) out.remove(out.size() - 1);
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = out.iterator(); it.hasNext(); ) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(SEP);
        }
        c.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
                .edit().putString(HISTORY_KEY, sb.toString()).apply();
    }

    public static List<String> history(Context c) {
        List<String> out = new ArrayList<>();
        if (c == null) return out;
        String raw = c.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE)
                .getString(HISTORY_KEY, "");
        if (raw.isEmpty()) return out;
        for (String t : raw.split(SEP)) if (!t.isEmpty()) out.add(t);
        return out;
    }
}
