/*
 * Keeps a rolling log of up to fifty recent errors, plus a few timing marks, in a private
 * `SharedPreferences` file. Errors are stored as one JSON array string, newest first; each entry
 * holds a time, a place cut to 60 characters and a message cut to 200. Nothing is recorded or
 * returned until `init` has run, and JSON failures are ignored. Timings are stored per key in
 * seconds with one decimal and shown by `perfLine` in English or Arabic.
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

final class ErrorLog {
    private static SharedPreferences prefs;

    private ErrorLog() {}

    public static void init(Context ctx) {
        prefs = ctx.getApplicationContext()
                .getSharedPreferences("hooksha_log", Context.MODE_PRIVATE);
    }

    /**
     * Writes the new entry first, then copies old entries until there are 50, so the oldest fall
     * off. With 50 stored, the new one plus the first 49 old ones are kept. `apply` writes
     * asynchronously.
     */
    public static synchronized void log(String where, String msg) {
        if (prefs == null) return;
        try {
            JSONArray old = new JSONArray(prefs.getString("errors", "[]"));
            JSONArray out = new JSONArray();
            out.put(new JSONObject().put("at", System.currentTimeMillis())
                    .put("where", cut(where, 60)).put("msg", cut(msg, 200)));
            for (int i = 0; i < old.length() && out.length() < 50; i++) out.put(old.opt(i));
            prefs.edit().putString("errors", out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public static List<String> lines() {
        List<String> out = new ArrayList<>();
        if (prefs == null) return out;
        // Only hour and minute are shown, so entries from different days print alike.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        try {
            JSONArray a = new JSONArray(prefs.getString("errors", "[]"));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    out.add(df.format(new Date(o.optLong("at"))) + "  " + o.optString("where") + ": " + o.optString("msg"));
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    public static void clear() {
        if (prefs != null) prefs.edit().remove("errors").apply();
    }

    private static String cut(String s, int n) {
        if (s == null) s = "";
        return s.length() > n ? s.substring(0, n) : s;
    }

    private static String mark(String key) {
        // Returns a dash when no timing has been recorded for the key.
        if (prefs == null || !prefs.contains("perf_" + key)) return "—";
        return String.format(Locale.US, "%.1f", prefs.getFloat("perf_" + key, 0f))
                + (I18n.en() ? " s" : " ث");
    }

    public static void perf(String key, long ms) {
        // Ignores values of zero or less and values above two minutes. Example: 1234 ms rounds to
        // 12 tenths and is stored as 1.2 seconds.
        if (prefs == null || ms <= 0 || ms > 120000) return;
        prefs.edit().putFloat("perf_" + key, Math.round(ms / 100f) / 10f).apply();
    }

    public static String perfLine() {
        if (I18n.en()) return "Home: " + mark("home") + " · Zap: " + mark("zap") + " · Seek: " + mark("seek");
        return "الرئيسية: " + mark("home") + " · تغيير القناة: " + mark("zap") + " · التقديم: " + mark("seek");
    }

    /**
     * Same as `log`, but `commit` writes synchronously, so the entry is on disk when the call
     * returns.
     */
    public static synchronized void logNow(String where, String msg) {
        if (prefs == null) return;
        try {
            JSONArray old = new JSONArray(prefs.getString("errors", "[]"));
            JSONArray out = new JSONArray();
            out.put(new JSONObject().put("at", System.currentTimeMillis())
                    .put("where", cut(where, 60)).put("msg", cut(msg, 200)));
            for (int i = 0; i < old.length() && out.length() < 50; i++) out.put(old.opt(i));
            prefs.edit().putString("errors", out.toString()).commit();
        } catch (Exception ignored) {
        }
    }
}
