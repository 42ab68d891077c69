/*
 * Supplies the home screen's Arabic-to-English strings as alternating key and value entries, which
 * into merges into a shared map.
 */
package com.personal.iptv;

import java.util.Map;

/**
 * Arabic-to-English pairs for the home screen, stored as key, value, key, value...
 */
final class I18nLauncher {

    /**
     * Entries must stay in pairs, because removing one string shifts every later key onto a value.
     * The %d entries are format templates, so the placeholder must appear on both sides, and a
     * lookup must use the template before it is formatted.
     */
    static final String[] KV = {
        /* Home */
        "صباح الخير", "Good morning",
        "مساء الخير", "Good evening",
        "هنتفرج على إيه النهارده؟", "What are we watching today?",
        "شاشة البداية", "Start screen",
        "بث مباشر مترتب في أقسام", "Live channels sorted into categories",
        "الجديد أول بأول، بالتقييم والإعلان", "Newest first, with ratings and trailers",
        "كمّل من آخر حلقة وقفت عندها", "Pick up from the last episode you watched",
        "مباريات النهارده وقنواتها في مكان واحد", "Today's matches and their channels",
        "إيه اللي شغال دلوقتي وبعدين على كل قناة", "What's on now and next on every channel",
        "القنوات والأفلام اللي حفظتها", "The channels and titles you saved",
        "قنوات بث مباشر", "Live channels",
        "احفظ اللي بتحبه", "Save what you love",
        "الآن والتالي", "Now & next",
        "مباريات النهارده", "Today's matches",
        "حلقة جديدة", "New ep",
        "كمّل المشاهدة", "Continue watching",
        "تنقّل", "Browse",
        "عن التطبيق", "About",
        "الدعم:", "Support:",
        "افتح", "Open",
        "فاضل %d دقيقة", "%d min left",
        "اضغط رجوع مرة أخرى للخروج من صحبتنا", "Press Back again to exit Sohbatna",
    };

    private I18nLauncher() {}

    public static void into(Map<String, String> m) {
        // Map.put replaces any earlier value for the same key. If another table holds one of these
        // Arabic strings, whichever into call runs last decides the English text.
        for (int k = 0; k + 1 < KV.length; k += 2) m.put(KV[k], KV[k + 1]);
    }
}
