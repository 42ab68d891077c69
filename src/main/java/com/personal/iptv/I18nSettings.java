/*
 * Adds Arabic-to-English pairs for settings, the phone remote dialog, filters, seasonal shelves,
 * kids time limits and portal errors to a caller's map. It reads KV two entries at a time, with
 * the Arabic text used as the key.
 */
package com.personal.iptv;

import java.util.Map;

// Arabic UI strings paired with their English translations.
final class I18nSettings {

    /** Arabic text followed by its English translation, pair by pair. */
    static final String[] KV = {
    "المظهر", "Appearance",
    "لون التمييز", "Accent colour",

    // --- Phone remote ---
    "الموبايل ريموت", "Phone remote",
    "استخدم موبايلك كجهاز تحكم", "Use your phone as a remote",
    "امسح الرمز بهاتفك أو ادخل الكود على sohbatna.com/r", "Scan the code with your phone, or enter it at pair-remote.example/r",
    "الكود", "Code",
    "جاري الاتصال بالخادم...", "Connecting to the server…",
    "تعذر الاتصال بخادم الريموت، حاول مرة أخرى", "Could not reach the remote server, try again",
    "إغلاق", "Close",

    "تصفية", "Filter",
    "الكل", "All",

    "متابعة المشاهدة", "Continue watching",
    "مسلسلات رمضان", "Ramadan series",
    "الإفطار بعد", "Iftar in",
    "الإمساك بعد", "Imsak in",

    "الصوت هيتضاف قريب", "Voice will be added soon",
    "امسح الكود بموبايلك", "Scan the code with your phone",
    "مش قادرين نوصل للسيرفر", "We couldn't reach the server",

    "دليل", "Guide",
    "مباريات", "Matches",
    "رابط دليل البرامج EPG", "EPG guide URL",

    "أطفال", "Kids",
    "30 د", "30 min",
    "60 د", "60 min",
    "90 د", "90 min",
    "120 د", "120 min",
    "180 د", "180 min",

        "تعذر الاتصال بالبورتال — تحقق من الرابط وعنوان MAC",
        "Couldn't reach the portal — check the link and MAC address",
    };

    private I18nSettings() {
    }

    /** Adds each Arabic → English pair of this block to the map. */
    public static void into(Map<String, String> map) {
        // Pairs are taken as (0,1), (2,3) and so on, and the bound skips any unpaired last entry.
        for (int i = 0; i + 1 < KV.length; i += 2) {
            // Some Arabic keys here, such as the Ramadan series title, also appear in other
            // blocks, so whichever block calls put last decides the stored English.
            map.put(KV[i], KV[i + 1]);
        }
    }
}
