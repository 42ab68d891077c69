/*
 * Turns an account's expiry, held as epoch seconds, into day counts, a warning level, a store tag
 * and dialog wording. Raw exp_date values pass through parse, where 0 means no expiry. level and
 * expired pick which warning applies, and tag records whether it was already shown. title, text
 * and body build the dialog. The two-argument date and text overloads pass I18n.en() to the
 * boolean versions, which format either in English or with the MONTHS table.
 */
package com.personal.iptv;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;


/**
 * Subscription expiry logic: epoch seconds in, strings and warning levels out.
 * The date and text helpers have variants that use the app's chosen language.
 */
final class Expiry {

    private Expiry() {}

    /** Arabic month names used for the date label when not English. */
    private static final String[] MONTHS = {
            "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
            "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};

    /** Fixed reminder appended to the warning. */
    static final String BODY_AR =
            "جدّد الاشتراك مع مزوّد الخدمة حتى لا تتوقف المشاهدة.";

    /** The reminder, translated to the chosen language. */
    public static String body() {
        return I18n.t(BODY_AR);
    }

    /** Whole days until expiry, rounded up so any part of a day left counts. */
    public static long daysLeft(long nowMillis, long expirySeconds) {
        // Multiplying by 1000.0 makes this double arithmetic. For example, 36 hours ahead gives
        // 1.5, which ceil turns into 2. At 12 hours past, the value is -0.5, which ceil makes -0.0
        // and the cast makes 0, so a past expiry reads as 0 or less.
        double days = (expirySeconds * 1000.0 - nowMillis) / 86400000.0;
        return (long) Math.ceil(days);
    }

    /** Parse an exp_date value (string/number/missing) to epoch seconds; 0 = none. */
    public static long parse(Object raw) {
        if (raw == null) return 0L;
        // Parsing as a double accepts both "1700000000" and "1.7E9", then truncates. Negative
        // values clamp to 0 and unparsable text falls into the catch, so the result is always 0 or
        // positive.
        try { return Math.max(0L, (long) Double.parseDouble(String.valueOf(raw).trim())); }
        catch (Exception e) { return 0L; }
    }

    /** Store tag: profile, expiry date and warning level, so the warning re-shows
     *  whenever the level or the expiry changes, never twice otherwise. */
    public static String tag(String profileId, long exp, int level) {
        return profileId + ":" + exp + ":" + level;
    }

    /** The expiry date label in the chosen language, e.g. "18 July 2026" / "18 يوليو 2026". */
    public static String date(long expirySeconds, TimeZone tz) {
        return date(expirySeconds, tz, I18n.en());
    }

    /** Expiry line in the chosen language. */
    public static String text(long nowMillis, long expirySeconds, TimeZone tz) {
        return text(nowMillis, expirySeconds, tz, I18n.en());
    }

    public static boolean expired(long nowMillis, long expirySeconds) {
        // Exactly at the expiry instant already counts as expired, while 0 or less never expires.
        return expirySeconds > 0 && expirySeconds * 1000L - nowMillis <= 0;
    }

    public static int level(long nowMillis, long expirySeconds) {
        if (expirySeconds <= 0) return 0;
        // The smallest threshold is checked first, so 5 days gives 7 and 20 days gives 30. Past
        // expiry the level is -1, its own level, so the expired warning follows the "ends
        // tomorrow" one.
        if (expired(nowMillis, expirySeconds)) return -1;
        double days = (expirySeconds * 1000.0 - nowMillis) / 86400000.0;
        if (days <= 1.0) return 1;       // ends within a day
        if (days <= 7.0) return 7;       // within a week
        if (days <= 30.0) return 30;     // within a month
        return 0;
    }

    /** The expiry date label, in English or with Arabic month names. */
    public static String date(long expirySeconds, TimeZone tz, boolean en) {
        if (en) {
            DateFormat f = new SimpleDateFormat("d MMMM yyyy", new Locale("en", "GB"));
            f.setTimeZone(tz);
            return f.format(new Date(expirySeconds * 1000L));
        }
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(expirySeconds * 1000L);
        return c.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[c.get(Calendar.MONTH)]
                + " " + c.get(Calendar.YEAR);
    }

    /**
     * Expiry line naming the date and the days left, e.g.
     *   "الاشتراك ينتهي 18 يوليو 2026 (باقي 12 يوم)"
     * Accounts without an expiry get a plain note instead.
     */
    public static String text(long nowMillis, long expirySeconds, TimeZone tz, boolean en) {
        if (expirySeconds <= 0) return en
                ? "Subscription: no expiry date"
                : "الاشتراك: غير محدد المدة";
        // Rounding up means an expiry later today shows 1 day left, and 0 or less switches to the
        // ended wording.
        long days = daysLeft(nowMillis, expirySeconds);
        String date = date(expirySeconds, tz, en);
        if (en) return days <= 0
                ? "Subscription ended on " + date
                : "Subscription ends " + date + " (" + days + " days left)";
        return days <= 0
                ? "الاشتراك انتهى في " + date
                : "الاشتراك ينتهي " + date
                + " (باقي " + days + " يوم)";
    }

    /** Warning dialog title for the current level. */
    public static String title(long now, long exp) {
        return I18n.t(expired(now, exp) ? "الاشتراك انتهى"
                : level(now, exp) == 1 ? "ينتهي الاشتراك غداً"
                : "الاشتراك على وشك الانتهاء");
    }
}
