/*
 * Sorts category names into Arabic (+1), foreign (-1) or unknown (0) by searching the lower-cased
 * name for substrings from two marker lists. Foreign markers are checked first, so any foreign
 * match outweighs Arabic ones. isArabic uses the category when it gives an answer, and otherwise
 * scans the entry name for characters in the basic Arabic block.
 */
package com.personal.iptv;

import java.util.Locale;

/**
 * يصنّف اسم التصنيف (Xtream/M3U): عربي أم أجنبي/عالمي، بحسب كلمات دالّة فيه.
 * أهم قاعدة: التصنيف الأجنبي يُرجَّح على العربي.
 */
final class ContentClassifier {

    private ContentClassifier() {}

    /**
     * Markers match as plain substrings, so "turk" also hits "turkish", and the spaces in " uk"
     * and "dc " require a space on that side.
     */
    private static final String[] FOREIGN_MARKERS = {
            "أجنبي", "اجنبي", "أجنبية", "اجنبية",
            "هندي", "تركي", "كوري", "صيني", "ياباني", "أوروبي", "اوروبي",
            "أمريكي", "امريكي", "انمي", "أنمي", "مترجم", "مدبلج",
            "english", "foreign", "hollywood", "bollywood", "hindi", "indian",
            "india", "turkish", "turk", "korean", "kdrama", "k-drama", "chinese",
            "japanese", "anime", "french", "spanish", "german", "italian",
            "russian", "latin", "world", "international", "netflix", "hbo",
            "disney", "marvel", "dc ", "apple tv", "amazon", "prime", "pakistan",
            "urdu", "thai", "filipino", "usa", " uk", "european", "africa",
            "nollywood", "sub", "dubbed"
    };
    private static final String[] ARABIC_MARKERS = {
            "عربي", "عربية", "عرب", "مصري", "مصرية", "مصر", "خليجي", "خليجية",
            "خليج", "سعودي", "سعودية", "سوري", "سورية", "لبناني", "لبنانية",
            "مغربي", "مغربية", "تونسي", "جزائري", "عراقي", "أردني", "اردني",
            "كويتي", "إماراتي", "اماراتي", "قطري", "بدوي", "رمضان",
            "مسرح", "مسرحية", "مسرحيات",
            "arab", "arabic", "egypt", "egyptian", "masr", "masri", "gulf",
            "khaleej", "khaliji", "saudi", "ksa", "syria", "syrian", "lebanon",
            "lebanese", "maroc", "morocco", "moroccan", "tunis", "algeri",
            "iraq", "jordan", "kuwait", "emirat", "qatar", "bedouin",
            "ramadan", "shahid", "masrah", "theater play"
    };

    /** +1 عربي · -1 أجنبي/عالمي · 0 (تصنيف يحوي مسافة فقط/غير معلوم). */
    public static int classifyCategory(String category) {
        if (category == null) return 0;
        boolean hasNonSpace = false;
        // Walks code points until a non-whitespace one appears; empty or blank input gives 0.
        for (int i = 0, n = category.length(); i < n;) {
            int c = category.codePointAt(i);
            if (!Character.isWhitespace(c)) { hasNonSpace = true; break; }
            i += Character.charCount(c);
        }
        if (!hasNonSpace) return 0;
        // Lower-casing with Locale.ROOT makes matching independent of the device language.
        String k = category.toLowerCase(Locale.ROOT);
        // For example, "Arabic Dubbed" contains "dubbed" and returns -1 even though "arabic" is
        // also present.
        for (String m : FOREIGN_MARKERS) if (k.contains(m)) return -1;   // الأجنبي يُرجَّح
        // For example, "Egyptian Series" has no foreign marker and then matches "egypt", returning
        // 1.
        for (String m : ARABIC_MARKERS) if (k.contains(m)) return 1;
        return 0;
    }

    /** هل يحوي النص أحرفاً عربية (نطاق U+0600–U+06FF)؟ */
    public static boolean containsArabicScript(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only UTF-16 characters from U+0600 to U+06FF count.
            if (ch >= '\u0600' && ch <= '\u06FF') return true;   // نطاق الأحرف العربية
        }
        return false;
    }

    /** قناة عربية عند معرفة تصنيفها، وإلا عند ظهور أحرف عربية في الاسم. */
    public static boolean isArabic(Models.MediaEntry entry) {
        int v = classifyCategory(entry.categoryName);
        // A null or unknown category gives 0, so the name's script decides.
        return v != 0 ? v == 1 : containsArabicScript(entry.name);
    }

    /** هل التصنيف عربي (يُرجَّح الأجنبي عند التعارض)؟ */
    public static boolean isArabicCategory(String category) {
        // Both foreign (-1) and unknown (0) give false.
        return classifyCategory(category) == 1;
    }
}
