/*
 * Lists the Arabic-to-English text for loading M3U playlists and updating the channel database,
 * and copies it pairwise into a lookup map.
 */
package com.personal.iptv;

import java.util.Map;

/**
 * Arabic-to-English pairs for the M3U playlist screens, stored as key, value, key, value...
 */
final class I18nM3u {

    /**
     * Keys are exact strings, including the ellipsis character. The channel-limit value ends
     * mid-sentence, so it is not a full message by itself. The short key for channel is a common
     * word and can easily collide with other tables.
     */
    static final String[] KV = {
        /* M3U playlists and the channel database */
        "رابط M3U", "M3U link",
        "ملف M3U", "M3U file",
        "جارٍ قراءة ملف M3U…", "Reading the M3U file…",
        "تعذر قراءة ملف M3U", "Could not read the M3U file",
        "تعذر تحميل رابط M3U", "Could not load the M3U link",
        "الملف يحتوي على عدد قنوات أكبر من الحد المسموح على هذا الجهاز، وتم الاقتصار على أول",
        "The file has more channels than this device allows, so only the first",
        "قناة", "channels",
        "تم تحميل القائمة", "Playlist loaded",
        "جارٍ تحديث قاعدة بيانات القنوات…", "Updating the channel database…",
        "تعذر تحديث قاعدة بيانات القنوات", "Could not update the channel database",
        "دولة غير معروفة", "Unknown country",
        "تصنيف غير معروف", "Unknown category",
        "هذه القناة محجوبة في قاعدة بيانات القنوات المفتوحة", "This channel is blocked in the open channel database",
    };

    private I18nM3u() {}

    public static void into(Map<String, String> m) {
        // Writes 13 entries from 26 elements, overwriting any existing map entries with the same
        // keys.
        for (int k = 0; k + 1 < KV.length; k += 2) m.put(KV[k], KV[k + 1]);
    }
}
