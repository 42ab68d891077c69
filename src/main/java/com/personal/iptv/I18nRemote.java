/*
 * Supplies the Arabic-to-English pairs for the phone-remote pairing screens. KV holds them
 * flattened, with Arabic at even indexes and its English at the next odd index, and into copies
 * them into a caller's map so the Arabic text becomes the lookup key.
 */
package com.personal.iptv;

import java.util.Map;

// Arabic UI strings paired with their English translations.
final class I18nRemote {

    /** Arabic text followed by its English translation, pair by pair. */
    static final String[] KV = {
    // --- Phone remote ---
    "الموبايل ريموت", "Phone remote",
    "اربط موبايلك كريموت", "Pair your phone as a remote",
        "امسح الرمز بكاميرا موبايلك، أو افتح الرابط من المتصفح على موبايلك",
        "Scan the code with your phone's camera, or open the link in your phone's browser",
    "أو اكتب في المتصفح", "Or type into the browser",
    "جارٍ فتح جلسة الريموت…", "Opening the remote session…",
        "تعذر فتح جلسة الريموت؛ تحقق من الاتصال بالإنترنت",
        "Could not open the remote session; check your internet connection",
    "إيقاف الريموت", "Stop the remote",
    "الريموت متصل", "Remote connected",
        "انتهت صلاحية جلسة الريموت لعدم الاستخدام",
        "The remote session expired from inactivity",

    };

    private I18nRemote() {
    }

    /** Adds each Arabic → English pair of this block to the map. */
    public static void into(Map<String, String> map) {
        // The loop steps two entries at a time, and the i + 1 bound stops before a trailing entry
        // with no partner, so an odd-length KV is never read past its end.
        for (int i = 0; i + 1 < KV.length; i += 2) {
            map.put(KV[i], KV[i + 1]);
        }
    }
}
