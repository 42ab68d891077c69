/*
 * Narrows category and media lists to child-friendly ones when the parental store reports kids
 * mode on, and tracks a daily watching allowance. A name qualifies when the keyword pattern is
 * found anywhere in it. An entry qualifies by its own category name, or by any raw category id
 * whose name in the per-section NAMES table qualifies. Watch time is kept in a private preferences
 * file under a day key, so addUsage, usedTodayMs and expired all agree on what "today" is.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/** Kids Mode: a child-safe browsing filter plus a daily watching-time limit. */
final class Kids {
    private Kids() {}

    /** Keywords that mark a category name as child-friendly. */
    static final Pattern RE = Pattern.compile("kids|kid\\b|cartoon|toon|disney|junior|nick|baby|أطفال|اطفال|كرتون|كارتون|براعم|طيور|سبيستون|spacetoon|anime|انمي|أنمي", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Per-section tables from category id to category name; when no table is stored for an entry's
     * section, only the entry's own categoryName can qualify it.
     */
    static final Map<Models.Section, Map<String, String>> NAMES = new ConcurrentHashMap<>();

    /**
     * find() matches anywhere in the name, so "Kids Movies" qualifies; a null name never does.
     */
    public static boolean isKidsName(String name) { return name != null && RE.matcher(name).find(); }

    /**
     * Any type other than "live" or "movie", including null, falls through to SERIES.
     */
    public static Models.Section sectionOf(Models.MediaEntry e) { return "live".equals(e.type) ? Models.Section.LIVE : "movie".equals(e.type) ? Models.Section.MOVIES : Models.Section.SERIES; }
    /**
     * Builds a ParentalStore on every call, so each filter call sees the current setting.
     */
    public static boolean on(Context c) { return new ParentalStore(c).kids(); }

    public static List<Models.Category> categories(Context x, List<Models.Category> list) {
        // When kids mode is off, the caller's own list instance comes back; when on, a new list is
        // built that keeps the original order.
        if (!on(x)) return list;
        List<Models.Category> out = new ArrayList<>();
        for (Models.Category c : list) if (isKidsName(c.name)) out.add(c);
        return out;
    }

    public static List<Models.MediaEntry> filter(Context c, List<Models.MediaEntry> list) {
        if (!on(c)) return list;
        List<Models.MediaEntry> out = new ArrayList<>();
        for (Models.MediaEntry e : list) if (item(e)) out.add(e);
        return out;
    }

    public static boolean item(Models.MediaEntry e) {
        // The entry's own category name is checked first; the lookup table is only used when that
        // fails.
        if (isKidsName(e.categoryName)) return true;
        Map<String, String> names = NAMES.get(sectionOf(e));
        if (names == null) return false;
        for (String cat : e.rawCategories()) if (isKidsName(names.get(cat))) return true;
        return false;
    }

    private static SharedPreferences limitPrefs(Context c) { return c.getSharedPreferences("kids_limit", Context.MODE_PRIVATE); }

    /** Daily watch allowance in minutes; 0 = no limit. */
    public static int dailyLimitMinutes(Context c) { return limitPrefs(c).getInt("limit_min", 0); }

    public static void setDailyLimitMinutes(Context c, int minutes) {
        // Negative input is stored as 0, which turns the limit off.
        limitPrefs(c).edit().putInt("limit_min", Math.max(0, minutes)).apply();
    }

    private static String today() {
        // Builds a "year-dayOfYear" key in the device's default time zone, so the 33rd day gives
        // "<year>-33" and usage rolls over at local midnight.
        java.util.Calendar cal = java.util.Calendar.getInstance();
        return cal.get(java.util.Calendar.YEAR) + "-" + cal.get(java.util.Calendar.DAY_OF_YEAR);
    }

    /** Milliseconds watched today (resets when the calendar day changes). */
    public static long usedTodayMs(Context c) {
        SharedPreferences p = limitPrefs(c);
        // A stored day that is not today reads as zero; the old total stays in the file until the
        // next addUsage overwrites it.
        if (!today().equals(p.getString("day", ""))) return 0L;
        return p.getLong("used_ms", 0L);
    }

    /** Adds watched time to today's total. */
    public static synchronized void addUsage(Context c, long ms) {
        // Zero or negative amounts are ignored, so the total never goes down.
        if (ms <= 0L) return;
        SharedPreferences p = limitPrefs(c);
        String t = today();
        // On a new day the total restarts from 0 instead of adding to yesterday's value.
        long base = t.equals(p.getString("day", "")) ? p.getLong("used_ms", 0L) : 0L;
        p.edit().putString("day", t).putLong("used_ms", base + ms).apply();
    }

    public static boolean expired(Context c) {
        int limit = dailyLimitMinutes(c);
        // The multiply is done in long to avoid int overflow; a 90-minute limit expires once usage
        // reaches 5,400,000 ms, and a limit of 0 never expires.
        return limit > 0 && usedTodayMs(c) >= limit * 60_000L;
    }

    /** Convenience: false once today's allowance is spent. */
    public static boolean canEnter(Context c) { return !expired(c); }
}
