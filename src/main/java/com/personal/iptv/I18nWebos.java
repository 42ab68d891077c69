/*
 * Holds the Arabic-to-English text pairs for the webOS install screen and copies them into a
 * caller's lookup map. KV is a flat array of alternating keys and values, and into() walks it two
 * entries at a time, so each Arabic phrase becomes the key for its English translation.
 */
package com.personal.iptv;

import java.util.Map;

/** Arabic/English string pairs for the webOS (LG TV) install screen. */
final class I18nWebos {
    /**
     * Private constructor, because the class only exposes static data and a static method.
     */
    private I18nWebos() {}

    /**
     * Layout rule: an even index holds the Arabic key and the next odd index holds its English
     * value. Adding a line means adding both strings together, or every later pair shifts by one.
     */
    static final String[] KV = {
        "ثبّت صحبتنا على شاشة إل جي", "Install Vistara on your LG TV",
        "اتأكد إن التلفزيون والموبايل على نفس شبكة الواي فاي، وإن وضع المطوّر (Developer Mode) شغال على التلفزيون، وإن Key Server شغال.", "Make sure the TV and phone are on the same Wi-Fi, Developer Mode is on, and Key Server is on.",
        "كيف تفعّل وضع المطوّر على التلفزيون:", "How to enable Developer Mode on the TV:",
        "1) ثبّت تطبيق Developer Mode من LG Content Store على التلفزيون", "1) Install the Developer Mode app from the LG Content Store on the TV",
        "2) افتحه وسجّل دخولك بحساب LG مجاني", "2) Open it and sign in with a free LG developer account",
        "3) فعّل Developer Mode (التلفزيون هيعيد التشغيل)", "3) Turn Developer Mode on (the TV restarts)",
        "4) فعّل Key Server، وهيظهر لك باسورد من 6 حروف/أرقام", "4) Turn Key Server on — a 6-character passphrase appears",
        "عنوان IP الخاص بالتلفزيون", "TV IP address",
        "الباسورد المكوّن من 6 حروف/أرقام (من تطبيق Developer Mode)", "The 6-character passphrase (from the Developer Mode app)",
        "تثبيت", "Install",
        "جارِ تحميل ملف التطبيق…", "Downloading the app package…",
        "جارِ جلب مفتاح التلفزيون…", "Fetching the TV's key…",
        "جارِ فتح مفتاح التلفزيون بالباسورد…", "Unlocking the TV's key with the passphrase…",
        "جارِ الاتصال بالتلفزيون…", "Connecting to the TV…",
        "جارِ نقل الملف إلى التلفزيون…", "Pushing the file to the TV…",
        "جارِ التثبيت على التلفزيون…", "Installing on the TV…",
        "تم التثبيت! افتح التطبيق من قائمة التطبيقات على التلفزيون.", "Installed! Open it from the TV's app list.",
        "تعذّر التثبيت", "Install failed",
        "لازم تكتب عنوان IP صحيح للتلفزيون", "Enter a valid TV IP address",
        "لازم تكتب الباسورد المكوّن من 6 حروف/أرقام اللي ظاهر على التلفزيون", "Enter the 6-character passphrase shown on the TV",
        "عنوان الموبايل ده", "This phone's address",
        "وصّل الموبايل بالواي فاي الأول", "Connect the phone to Wi-Fi first",
        "ابحث عن التلفزيون تلقائيًا", "Find the TV automatically",
        "جارِ البحث عن التلفزيون على الشبكة…", "Looking for the TV on the network…",
        "مالقيناش تلفزيون وضع المطوّر فيه شغال. اتأكد إنه على نفس الواي فاي، أو اكتب عنوانه بنفسك.", "No TV with Developer Mode on was found. Check it's on the same Wi-Fi, or type its address yourself.",
        "لقينا التلفزيون", "Found the TV",
        "اختار التلفزيون", "Choose the TV",
        "ابعتلنا تقرير المشكلة", "Send us a problem report",
        "ابعت التقرير", "Send the report",
        "التلفزيون مش بيرد. اتأكد إن وضع المطوّر وKey Server شغالين، وإنك على نفس الواي فاي.", "The TV isn't answering. Check Developer Mode and Key Server are on, and you're on the same Wi-Fi.",
        "الباسورد غلط، أو التلفزيون طلع باسورد جديد. افتح تطبيق Developer Mode على التلفزيون وشوف الباسورد الحالي.", "Wrong passphrase, or the TV issued a new one. Open the Developer Mode app on the TV and check the current passphrase.",
        "التلفزيون قفل الاتصال", "The TV closed the connection",
        "ملاحظة: الميزة دي لسه تجريبية ولسه محتاجة اختبار على تلفزيون إل جي حقيقي.", "Note: this feature is still experimental and still needs testing on a real LG TV."
    };

    /**
     * Writes each pair into m, replacing any value already stored under the same Arabic key. If KV
     * repeats a key, the later pair wins.
     */
    public static void into(Map<String, String> m) {
        // The i + 1 < KV.length bound stops a trailing unpaired string from being read past the
        // end. With 64 entries the loop runs for i = 0, 2, …, 62.
        for (int i = 0; i + 1 < KV.length; i += 2)
            m.put(KV[i], KV[i + 1]);
    }
}
