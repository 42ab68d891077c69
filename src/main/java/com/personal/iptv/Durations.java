/*
 * Formats raw durations and time differences as short strings; each call checks I18n.en() to pick
 * English or Arabic unit letters.
 */
package com.personal.iptv;

/**
 * تحويل المدد الخام إلى نص مقروء (`1س 45د` أو `18 دقيقة`).
 */
final class Durations {

    private Durations() {}

    /** فرق زمني بالثواني بصيغة مقروءة (`2m 5s` / `2د 5ث`). */
    public static String delta(long seconds) {
        boolean en = I18n.en();
        // Values of 60 or more split into a quotient and remainder by 60: 125 gives "2m 5s", and
        // 120 gives "2m " with the remainder left out. Below 60, 45 gives "45s".
        if (seconds >= 60)
            return seconds / 60 + (en ? "m " : "\u062F ")
                    + (seconds % 60 > 0 ? (seconds % 60) + (en ? "s" : "\u062B") : "");
        return seconds + (en ? "s" : "\u062B");
    }

    /**
     * مدّة خام من المزوّد إلى نص مقروء: رقم مفرد يُعدّ دقائق، و{@code س:د:ث}
     * تُحوَّل إلى دقائق، وفي غير ذلك يُعدّ الجزء الأول دقائق. يُرجَع النص
     * الأصلي إن تعذّر تفسيره.
     */
    public static String pretty(String raw) {
        if (raw == null) return "";
        boolean any = false;
        for (int i = 0, len = raw.length(); i < len;) {
            int c = raw.codePointAt(i);
            if (!Character.isWhitespace(c)) { any = true; break; }
            i += Character.charCount(c);
        }
        if (!any) return "";
        // Only the exact string "0" is blanked here.
        if ("0".equals(raw)) return "";
        // Anything after the first comma or dot is dropped, so "95.5" is read as "95".
        String r = raw.split("[,.]")[0].trim();
        int m;
        try {
            if (r.matches("\\d+")) {
                m = Integer.parseInt(r);
            } else {
                String[] p = r.split(":");
                // Three parts are read as hours, minutes and seconds and converted to minutes,
                // ignoring seconds, so "01:45:00" gives 105; with any other part count only the
                // first part is used, so "45:30" gives 45.
                m = p.length == 3 ? Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1])
                        : Integer.parseInt(p[0]);
            }
        } catch (Exception e) { return raw; }
        boolean en = I18n.en();
        // For example, 105 gives "1h 45m", 120 gives "2h ", and 18 gives "18 min".
        return m >= 60
                ? m / 60 + (en ? "h " : "\u0633 ") + (m % 60 > 0 ? (m % 60) + (en ? "m" : "\u062F") : "")
                : m + (en ? " min" : " \u062F\u0642\u064A\u0642\u0629");
    }
}
