/*
 * Provides Arabic-to-English pairs for the player controls, the stream info panel and the menu
 * tabs, and adds them to a given map.
 */
package com.personal.iptv;

import java.util.Map;

/**
 * Arabic-to-English pairs for the player and its menus, stored as key, value, key, value...
 */
final class I18nPlayer {

    /**
     * Similar keys are separate entries. The play/pause key with its slash differs from the bare
     * playback key, and a lookup matches only the exact string, so a changed space or punctuation
     * mark leaves the Arabic text untranslated by this table.
     */
    static final String[] KV = {
        /* Player, stream info panel and menu tabs */
        "معلومات البث", "Stream info",
        "الدقة", "Resolution",
        "الترميز", "Codec",
        "معدل البت", "Bitrate",
        "المخزن المؤقت", "Buffer",
        "إطارات متجاهلة", "Dropped frames",
        "توقفات", "Stalls",
        "النت عندك أبطأ من البث", "Your connection is slower than the stream",
        "البث مستقر", "The stream is stable",
        "الجهاز بيتعب في فك الفيديو", "The device is struggling to decode the video",
        "مصدر البث بطيء", "The stream source is slow",
        "تشغيل/إيقاف", "Play/pause",
        "لآخر الحلقة", "End of episode",
        "سيتوقف التشغيل عند نهاية الحلقة", "Playback will stop at the end of the episode",
        "خلص وقت المشاهدة النهاردة", "Today's watch time is up",
        "رجوع 10 ثوانٍ", "Back 10 seconds",
        "تقديم 10 ثوانٍ", "Forward 10 seconds",
        "العرض", "Display",
        "التشغيل", "Playback",
        "العائلة والصلاة", "Family & prayer",
        "الحساب والبيانات", "Account & data",
        "المساعدة", "Help",
    };

    private I18nPlayer() {}

    public static void into(Map<String, String> m) {
        // Adds 22 entries from 44 elements. KV is never changed here, so repeated calls put the
        // same values again.
        for (int k = 0; k + 1 < KV.length; k += 2) m.put(KV[k], KV[k + 1]);
    }
}
