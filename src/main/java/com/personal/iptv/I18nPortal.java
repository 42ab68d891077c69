/*
 * Keeps the portal account and theme strings in a HashMap that is built once when the class loads.
 * The t method translates through it and falls back to the Arabic key when no English is listed.
 * Unlike the pair-array tables, this map is queried directly rather than merged into another map.
 */
package com.personal.iptv;

import java.util.HashMap;
import java.util.Map;

/**
 * Arabic-to-English table for the portal account screens and theme settings.
 */
final class I18nPortal {

    /**
     * Filled by the static block below. The map itself is not read-only, so entries added
     * elsewhere at runtime would also be seen by t. Because HashMap allows a null lookup, t(null)
     * returns null.
     */
    static final Map<String, String> EN = new HashMap<>();
    static {
        // If a key is repeated in this block, only its last put value is kept.
        EN.put("نوع الحساب", "Account type");
        EN.put("رابط Xtream", "Xtream URL");
        EN.put("عنوان MAC", "MAC address");
        EN.put("رابط البوابة", "Portal URL");
        EN.put("بوابة Stalker/Ministra", "Stalker/Ministra portal");
        EN.put("أدخل رابط البوابة وعنوان MAC اللي المزوّد إداهولك", "Enter the portal URL and the MAC address your provider gave you");
        EN.put("عنوان MAC غير صحيح", "Invalid MAC address");
        EN.put("تعذر الاتصال بالبوابة", "Could not reach the portal");
        EN.put("انتهت صلاحية الجلسة مع البوابة، أعد المحاولة", "The portal session expired, try again");
        EN.put("الاشتراك غير فعّال عند هذه البوابة", "This subscription is not active on this portal");
        EN.put("جاري الاتصال بالبوابة…", "Connecting to the portal…");
        EN.put("تعذر تحميل القائمة من البوابة", "Could not load the list from the portal");
        EN.put("المظهر", "Theme");
        EN.put("لون التحديد", "Accent color");
        EN.put("تركواز", "Teal");
        EN.put("ذهبي", "Gold");
        EN.put("أزرق", "Blue");
        EN.put("نبيتي", "Wine");
        EN.put("أخضر", "Green");
    }

    /**
     * Private constructor: the class holds only static members and is never instantiated.
     */
    private I18nPortal() {}

    /** English text for an Arabic key, or the key itself when none is listed. */
    public static String t(String ar) { String e = EN.get(ar); return e != null ? e : ar; }
}
