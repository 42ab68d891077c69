/*
 * Keeps a small snapshot of the channel, movie and series catalogs in SharedPreferences: the entry
 * count plus three cover image URLs per section. The launcher can then show numbers and art before
 * content reloads. save reads the in-memory lists and writes keys "n_<SECTION>" and
 * "art_<SECTION>", the latter a JSON array. count and art read them back and return -1 or an empty
 * list when a key is missing. LauncherSections.countFor uses count as its fallback.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * ملخّص صغير لمحتوى القنوات/الأفلام/المسلسلات يُحفَظ ليقرأه المنزل فورًا:
 * عدد تقريبي + 3 صور أغلفة.
 */
final class LauncherSummary {
    /**
     * Name of the preferences file that holds every n_ and art_ key written here.
     */
    private static final String PREFS = "launcher8";

    /** يحفظ ملخّص الأقسام المحمّلة حاليًا في الذاكرة. */
    public static void save(Context context) {
        try {
            android.content.SharedPreferences.Editor ed =
                    prefs(context).edit();
            boolean wrote = false; // لا نحفظ إلا إن كُتب شيء، فيبقى الملخّص السابق عند غياب المحتوى
            Models.Section[] secs = {Models.Section.LIVE, Models.Section.MOVIES, Models.Section.SERIES};
            for (Models.Section s : secs) {
                List<Models.MediaEntry> list = s == Models.Section.LIVE
                        ? Channels.list() : HomeShelves.CATALOG.get(s);
                // Skipping empty sections leaves their earlier saved count and art in place.
                if (list == null || list.isEmpty()) continue;
                // أغلفة الأفلام والمسلسلات من الأحدث، والقنوات بترتيبها.
                List<String> urls = pickArt(s == Models.Section.LIVE ? list : HomeShelves.newest(list), 3);
                ed.putInt("n_" + s.name(), list.size());
                // Art is written only when three distinct URLs were found; otherwise the count is
                // updated but the older art entry stays.
                if (urls.size() >= 3) ed.putString("art_" + s.name(), new JSONArray(urls).toString());
                wrote = true;
            }
            if (wrote) ed.apply();
        } catch (Throwable ignored) {
        }
    }

    /** عدد تقريبي محفوظ، أو {@code -1} إن لم يُحفَظ للقسم ملخّص. */
    public static int count(Context context, Models.Section section) {
        // Only save writes these keys, so FAVORITES, GUIDE and MATCHES always read -1.
        return prefs(context).getInt("n_" + section.name(), -1);
    }

    /** صور الأغلفة المحفوظة، أو قائمة فارغة إن لم تُحفَظ بعد. */
    public static List<String> art(Context context, Models.Section section) {
        try {
            String raw = prefs(context).getString("art_" + section.name(), null);
            if (raw == null) return Collections.emptyList();
            // Malformed stored JSON is caught below and yields an empty list.
            JSONArray arr = new JSONArray(raw);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
            return out;
        } catch (Throwable t) {
            return Collections.emptyList();
        }
    }

    /**
     * أوّل {@code limit} صورة صالحة فريدة. يمدّ المسح لأكثر من {@code limit} مدخل (حتى 400) لأن بعضها
     * بلا {@code imageUrl}.
     */
    public static List<String> pickArt(List<Models.MediaEntry> list, int limit) {
        // Example with limit 3: image URLs [a, null, a, b, "  ", c] give [a, b, c], because blank
        // and repeated URLs are skipped. The scan stops after 400 entries even if fewer than limit
        // were found, and a null list gives an empty result.
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        int scan = 400;
        for (int i = 0; i < list.size() && out.size() < limit && i < scan; i++) {
            Models.MediaEntry it = list.get(i);
            String img = it == null ? null : it.imageUrl;
            if (img != null && !img.trim().isEmpty() && !out.contains(img)) out.add(img);
        }
        return out;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private LauncherSummary() {
    }
}
