/*
 * Gives the Arabic-to-English strings for prayer-time settings, prayer names and Ramadan, which
 * into merges into a lookup map.
 */
package com.personal.iptv;

import java.util.Map;

/**
 * Arabic-to-English pairs for prayer times and Ramadan, stored as key, value, key, value...
 */
final class I18nPrayer {

    /**
     * The short key for off is a general word, so the same key in another table would share one
     * English value. Two values end without a following name, so they read as the starts of
     * sentences, not full messages.
     */
    static final String[] KV = {
        /* Prayer settings and Ramadan */
        "مواقيت الصلاة", "Prayer times",
        "تفعيل مواقيت الصلاة", "Enable prayer times",
        "المدينة", "City",
        "اختر مدينتك", "Choose your city",
        "طريقة الحساب", "Calculation method",
        "الأذان", "Adhan",
        "بدون", "Off",
        "صفارة", "Beep",
        "صوت الأذان", "Voice",
        "إيقاف الفيديو عند الأذان", "Pause video at adhan time",
        "الفجر", "Fajr",
        "الإمساك", "Imsak",
        "الشروق", "Sunrise",
        "الظهر", "Dhuhr",
        "العصر", "Asr",
        "المغرب", "Maghrib",
        "العشاء", "Isha",
        "حان الآن وقت صلاة", "It is now time for",
        "الوقت المتبقي لصلاة", "Time left until",
        "رمضان", "Ramadan",
        "رمضان مبارك", "Ramadan Kareem",
        "الإفطار", "Iftar",
        "يوم من رمضان", "day of Ramadan",
        "تعذر تحديد مواقيت الصلاة لهذه المدينة", "Could not get prayer times for this city",
    };

    private I18nPrayer() {}

    public static void into(Map<String, String> m) {
        // Copies 24 entries from 48 elements. An odd extra element would be skipped by the k + 1
        // bound.
        for (int k = 0; k + 1 < KV.length; k += 2) m.put(KV[k], KV[k + 1]);
    }
}
