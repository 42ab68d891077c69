/*
 * Holds the Arabic-to-English text for the cast device picker and remote controls as a flat array,
 * and copies it into a caller's lookup map in one pass.
 */
package com.personal.iptv;

import java.util.Map;

/**
 * Arabic-to-English pairs for the cast screens, stored as key, value, key, value...
 */
final class I18nCast {

    static final String[] KV = {
        /* Cast device picker and remote controls */
        "اعرض على التلفزيون", "Play on TV",
        "جارٍ البحث عن أجهزة التلفزيون…", "Searching for TVs…",
        "مفيش تلفزيون ظاهر. اتأكد إن التلفزيون شغال وإنه والموبايل على نفس شبكة الواي فاي، وبعدين جرّب تاني.",
        "No TV found. Make sure the TV is on and on the same Wi-Fi as your phone, then try again.",
        "اختر التلفزيون", "Choose a TV",
        "جارٍ الاتصال… لو ظهر على التلفزيون طلب السماح بالاتصال، وافق عليه بالريموت.",
        "Connecting… If the TV asks to allow the connection, accept it with the remote.",
        "تعذر تشغيل البث على هذا التلفزيون", "Could not play the stream on this TV",
        "يُعرض الآن على", "Now playing on",
        "إيقاف مؤقت", "Pause",
        "إيقاف نهائي", "Stop",
        "مستوى الصوت", "Volume",
        "قطع الاتصال", "Disconnect",
    };

    private I18nCast() {}

    public static void into(Map<String, String> m) {
        // Steps two at a time, so KV[k] is the Arabic key and KV[k + 1] its English text. The k +
        // 1 bound drops an unpaired last element instead of reading past the end: with 22
        // elements, k runs from 0 to 20 and gives 11 entries.
        for (int k = 0; k + 1 < KV.length; k += 2) m.put(KV[k], KV[k + 1]);
    }
}
