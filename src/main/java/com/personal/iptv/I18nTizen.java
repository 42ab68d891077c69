/*
 * Holds Arabic UI text for the TV installer screen, each string paired with its English rendering,
 * and loads the pairs into a map supplied by the caller. The array KV alternates Arabic source
 * text and English translation, so each even index is a key and the next odd index is its value.
 * into walks KV two entries at a time and puts each pair into the map. The caller owns that map
 * and may already have filled it from other string tables.
 */
package com.personal.iptv;

import java.util.Map;

/** Arabic / English strings for the Samsung Smart TV installer screen. */
final class I18nTizen {

    /**
     * The private constructor keeps the class from being instantiated; every member is static, so
     * the pairs are reached through the class alone.
     */
    private I18nTizen() {}

    /**
     * Order matters only within a pair: each Arabic string must be immediately followed by its
     * English text. Inserting or removing a single entry shifts every later pair, so Arabic would
     * map to Arabic, or English would map to Arabic. Some pairs are split across two source lines,
     * and one English value is joined with +, but each still counts as one element. The Arabic
     * text is the lookup key, so it must match the string used for lookup character for character,
     * including diacritics and the ellipsis character.
     */
    static final String[] KV = {
            "ثبّت صحبتنا على شاشة سامسونج",                          "Install Sohbatna on your Samsung TV",
            "اتأكد إن التلفزيون والموبايل على نفس شبكة الواي فاي، وإن وضع المطوّر (Developer mode) شغال على التلفزيون.",
            "Make sure the TV and phone are on the same Wi-Fi, and that Developer mode is on on the TV.",
            "عنوان IP الخاص بالتلفزيون",                            "TV IP address",
            "تثبيت",                                                   "Install",
            "جارِ تحميل ملف التطبيق…",                                   "Downloading the app package…",
            "جارِ الاتصال بالتلفزيون…",                                 "Connecting to the TV…",
            "جارِ نقل الملف إلى التلفزيون…",                            "Pushing the file to the TV…",
            "جارِ التثبيت على التلفزيون…",                              "Installing on the TV…",
            "تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون.",
            "Installed! Open it from the TV's app list.",
            "تعذّر التثبيت",                                            "Install failed",
            "لازم تكتب عنوان IP صحيح للتلفزيون",                          "Enter a valid TV IP address",
            // Help text
            "كيف تفعّل وضع المطوّر على التلفزيون:",                     "How to enable Developer mode on the TV:",
            "1) من شاشة التطبيقات، اكتب 12345 بالريموت",                 "1) On the Apps screen, type 12345 with the remote",
            "2) فعّل Developer mode، واكتب عنوان IP بتاع الموبايل في Host PC IP",
            "2) Turn Developer mode on, enter this phone's IP under Host PC IP",
            "3) أعد تشغيل التلفزيون",                                    "3) Restart the TV",
            "ملاحظة: الشاشات الحديثة هتطلب تسجيل دخول بحساب سامسونج مرة واحدة علشان تصدر شهادة لتلفزيونك. الميزة دي لسه تجريبية.",
            "Note: newer TVs ask you to sign in with a Samsung account once to issue a certificate for your TV. " +
                    "This feature is still experimental.",

            // Phone address
            "عنوان الموبايل ده",                                       "This phone's address",
            "وصّل الموبايل بالواي فاي الأول",                              "Connect the phone to Wi-Fi first",

            // Installer progress and errors
            "جارِ التعرّف على التلفزيون…",                              "Identifying the TV…",
            "سجّل دخولك بحساب سامسونج في المتصفح، وبعدها ارجع هنا",
            "Sign in with your Samsung account in the browser, then come back here",
            "جارِ إصدار شهادة سامسونج لتلفزيونك…",                       "Issuing a Samsung certificate for your TV…",
            "جارِ تجهيز التطبيق للتلفزيون…",                              "Preparing the app for the TV…",
            "التلفزيون مش بيرد. اتأكد إن وضع المطوّر شغال، وإن Host PC IP هو عنوان الموبايل ده، وإنك أعدت تشغيل التلفزيون.",
            "The TV isn't answering. Check Developer mode is on, Host PC IP is this phone's address, and that you restarted the TV.",
            "التلفزيون قفل الاتصال. شيل فيشة التلفزيون 30 ثانية ورجّعها (وضع المطوّر بيشتغل بعد إعادة تشغيل كاملة)، واتأكد إن Host PC IP هو عنوان الموبايل ده، وجرّب تاني.",
            "The TV closed the connection. Unplug the TV for 30 seconds and plug it back in (Developer mode starts after a full restart), check Host PC IP is this phone's address, and try again.",
            "حساب سامسونج ده ملوش إيميل. ضيف إيميل من account.samsung.com وجرّب تاني.",
            "This Samsung account has no email. Add one at account.samsung.com and try again.",
            "سامسونج رافضة طلبات كتير ورا بعض. استنى شوية وجرّب تاني.",
            "Samsung is rejecting too many requests. Wait a little and try again.",
            "التلفزيون رفض التوقيع",                                    "The TV rejected the signature",

            // Auto discovery
            "ابحث عن التلفزيون تلقائيًا",                               "Find the TV automatically",
            "جارِ البحث عن التلفزيون على الشبكة…",                       "Looking for the TV on the network…",
            "مالقيناش تلفزيون وضع المطوّر فيه شغال. شيل فيشة التلفزيون 30 ثانية ورجّعها، واتأكد إنه على نفس الواي فاي، أو اكتب عنوانه بنفسك.",
            "No TV with Developer mode on was found. Unplug the TV for 30 seconds and plug it back in, check it's on the same Wi-Fi, or type its address yourself.",
            "لقينا التلفزيون",                                          "Found the TV",
            "اختار التلفزيون",                                          "Choose the TV",

            // Report an issue
            "ابعتلنا تقرير المشكلة",                                    "Send us a problem report",
            "ابعت التقرير",                                             "Send the report",
            "في نسخة التجربة دي، تقرير المحاولة بيتبعت لنا تلقائيًا عشان نصلّح المشاكل. التقرير فيه عناوين الشبكة الداخلية وموديل الموبايل، ومفيهوش بيانات اشتراكك ولا حسابك.",
            "In this test build the attempt report is sent to us automatically so we can fix problems. It holds local network addresses and the phone model, not your subscription or account details.",
            "وضع المطوّر مقفول على التلفزيون. افتح التطبيقات، اكتب 12345، شغّل Developer mode، واكتب عنوان الموبايل ده، وبعدين شيل فيشة التلفزيون دقيقة ورجّعها.",
            "Developer mode is off on the TV. Open Apps, type 12345, turn Developer mode on, enter this phone's address, then unplug the TV for a minute and plug it back in.",
            "التلفزيون متسجّل عليه عنوان تاني غير عنوان الموبايل ده",
            "The TV is set to a different address than this phone's",
            "افتح التطبيقات على التلفزيون، اكتب 12345، واكتب في Host PC IP العنوان ده",
            "Open Apps on the TV, type 12345, and enter this address under Host PC IP",
            "وبعدين شيل فيشة التلفزيون دقيقة ورجّعها.",
            "Then unplug the TV for a minute and plug it back in.",
    };

    /**
     * Copies every pair into map, adding to whatever the map already holds rather than replacing
     * it. Map.put overwrites, so an Arabic key that is already present, from another table or from
     * a repeated key in KV, ends up with the value put last. Calling into a second time leaves the
     * map as it was after the first call.
     */
    public static void into(Map<String, String> map) {
        // The bound i + 1 < KV.length stops before a trailing element with no partner, so an
        // odd-length array drops its last entry instead of reading past the end. With 5 elements,
        // i takes 0 and 2, then i = 4 fails because 5 < 5 is false. An empty array puts nothing.
        for (int i = 0; i + 1 < KV.length; i += 2) map.put(KV[i], KV[i + 1]);
    }
}
