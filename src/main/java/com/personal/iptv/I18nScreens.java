/*
 * Holds Arabic-to-English pairs for onboarding slides, player and appearance options, senior and
 * kids settings, and the M3U and MAC account forms. KV is a flat array read in pairs, with Arabic
 * at even index i and its English at i + 1, and into writes each pair into a map the caller
 * supplies. The class keeps no state beyond the fixed KV array, so into may be called any number
 * of times, and repeated calls just rewrite the same entries with the same values.
 */
package com.personal.iptv;

import java.util.Map;

// Arabic UI strings paired with their English translations.
final class I18nScreens {

    /** Arabic text followed by its English translation, pair by pair. */
    static final String[] KV = {
    "تخطي", "Skip",
    "التالي", "Next",
    "ابدأ", "Get started",
    "تنقّل أسهل", "Easier navigation",
        "قائمة جانبية على التلفزيون والكمبيوتر والتابلت العرضي، وشريط سفلي على الموبايل — بنفس أزرار الريموت والاختصارات.",
        "A side menu on TV, desktop and landscape tablets, and a bottom bar on phones — the same remote buttons and shortcuts as before.",
    "تفاصيل وتركيز جديد", "New focus & details",
        "التحديد بالريموت بقى بعمق وتوهّج، وصفحة التفاصيل بشكل سينمائي جديد مع المفضلة والمشاهدة لاحقاً.",
        "Remote focus now has depth and glow, and the details page has a new cinematic look with favourites and watch later.",
    "الحركة والتخصيص", "Motion & customising",
        "اختر مستوى الحركة من الإعدادات، وخصص ترتيب الأقسام ومجموعاتك من أي جهاز.",
        "Pick a motion level in Settings, and customise section order and your groups from any device.",
    "الحركة والمظهر", "Appearance & motion",
    "مطابقة معدل الإطارات", "Match frame rate",
        "تطابق الشاشة مع معدل إطارات البث تلقائياً على التلفزيون (يحتاج دعم الجهاز).",
        "Automatically match the screen to the stream's frame rate on TV (needs device support).",
    "إيماءات المشغّل", "Player gestures",
        "سحب يمين للصوت، شمال للإضاءة، ضغطتين للتقديم أو الرجوع.",
        "Swipe right for volume, left for brightness, double-tap to seek.",
    "الاهتزاز الخفيف", "Haptic feedback",
        "اهتزاز خفيف عند المفضلة والتحديد.",
        "A light vibration on favourites and focus.",
    "القصة، اضغط لعرض المزيد", "Story — tap to read more",
    "اختر قناة", "Pick a channel",
    "فتحة فارغة، اضغط لاختيار قناة", "Empty slot — tap to pick a channel",
    "الأهل وكبار السن", "Family & seniors",
    "وضع الكبار", "Senior mode",
        "كلام وصور أكبر، إطار تحديد أوضح، وبدون حركة",
        "Bigger text and pictures, a clearer focus ring, and no motion",
    "وقت المشاهدة اليومي للأطفال", "Daily kids watch time",
    "يحتاج رمز PIN رقابة أبوية مفعّل لتغييره.", "Needs an active parental PIN to change.",
    "كبيرة + 3", "Big + 3",

    // --- M3U playlists ---
    "أدخل رابط M3U أو اختر ملفاً من الجهاز", "Enter an M3U URL or pick a file from the device",
    "تعذر تحميل قائمة M3U", "Could not load the M3U playlist",
    "القائمة فارغة أو لا يمكن قراءتها", "The playlist is empty or unreadable",
    "تعذر فتح ملف M3U — أعد اختياره", "Could not open the M3U file — pick it again",

    // --- MAC portals ---
    "أدخل رابط البورتال وعنوان MAC", "Enter the portal URL and MAC address",
    "اشتراكات MAC غير مدعومة على شاشات التلفزيون حالياً", "MAC subscriptions aren't supported on TV screens yet",
    "تعذر العثور على رابط التشغيل", "Could not find a playable URL",
    "أعد اختيار ملف M3U أو إدخال رابطه", "Pick the M3U file again or enter its URL",

    // --- Form fields ---
    "رابط M3U", "M3U URL",
    "اختيار ملف من الجهاز", "Pick a file from the device",
    "رابط دليل البرامج EPG (اختياري)", "EPG guide URL (optional)",
    "رابط البورتال", "Portal URL",
    "عنوان MAC", "MAC address",
    "اسم الحساب (اختياري)", "Account name (optional)",

    };

    /**
     * The constructor is private and empty, so the class cannot be instantiated from outside and
     * is used only through its static members.
     */
    private I18nScreens() {
    }

    /** Adds each Arabic → English pair of this block to the map. */
    public static void into(Map<String, String> map) {
        // With the current even-length KV, the loop visits indexes 0, 2, 4 and so on, running
        // KV.length / 2 times. The i + 1 < KV.length test means a single unpaired string added at
        // the end would be skipped rather than read past.
        for (int i = 0; i + 1 < KV.length; i += 2) {
            // Map.put replaces any earlier value for the same Arabic key, so if another block
            // holding the same text is applied after this one, its English wins. The map must be
            // mutable, because put throws on an unmodifiable map.
            map.put(KV[i], KV[i + 1]);
        }
    }
}
