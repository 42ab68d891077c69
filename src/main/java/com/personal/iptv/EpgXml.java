/*
 * Parses XMLTV text with regular expressions into a compact `Guide` and answers per-channel
 * schedule lookups from it. `parse` first maps normalised display names to channel ids. It then
 * keeps programmes that overlap a time window, storing per channel start/stop/index triples beside
 * a parallel list of title/description pairs. `lookup` resolves a channel by EPG id, or else by
 * normalised name, and returns its entries sorted by start. All times are epoch seconds.
 */
package com.personal.iptv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EpgXml {

    /**
     * `count` is the number of programmes kept. Each `long[]` in `times` is {start, stop, index
     * into that channel's `texts` list}, and `names` maps a `nameKey` to the first channel id that
     * produced it.
     */
    public static final class Guide {
        int count;
        final Map<String, List<long[]>> times = new HashMap<>();
        final Map<String, List<String[]>> texts = new HashMap<>();
        final Map<String, String> names = new HashMap<>();
    }

    /**
     * Matches `YYYYMMDDhhmm`, optional seconds, and an optional offset written `±hhmm` or
     * `±hh:mm`.
     */
    private static final Pattern TIME = Pattern.compile("^(\\d{4})(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)(\\d\\d)?\\s*(?:([+-])(\\d\\d):?(\\d\\d))?");
    private static final Pattern CHANNEL = Pattern.compile("<channel\\b([^>]*)>([\\s\\S]*?)</channel>");
    private static final Pattern DISPLAY = Pattern.compile("<display-name\\b[^>]*>([\\s\\S]*?)</display-name>");
    private static final Pattern PROGRAMME = Pattern.compile("<programme\\b([^>]*)>([\\s\\S]*?)</programme>");

    private EpgXml() {
    }

    private static String attr(String tag, String name) {
        // Tries a double-quoted value first, then a single-quoted one; returns an empty string
        // when the attribute is absent.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
        if (m.find()) return unescape(m.group(1));
        m = Pattern.compile("\\b" + name + "\\s*=\\s*'([^']*)'").matcher(tag);
        return m.find() ? unescape(m.group(1)) : "";
    }

    private static int compareStart(long[] a, long[] b) {
        return Long.compare(a[0], b[0]);
    }

    public static List<Models.EpgEntry> lookup(Guide guide, String epgId, String name) {
        List<Models.EpgEntry> out = new ArrayList<>();
        if (guide == null || guide.count == 0) return out;
        // The EPG id is used only if the guide has programmes under exactly that id; otherwise the
        // channel name is normalised and looked up in `names`.
        String id = epgId != null && !epgId.isEmpty() && guide.times.containsKey(epgId) ? epgId : guide.names.get(nameKey(name));
        List<long[]> ts = id == null ? null : guide.times.get(id);
        if (ts == null) return out;
        List<String[]> txt = guide.texts.get(id);
        // Sorts a copy so the shared guide list keeps its order. The stored index `r[2]` still
        // points at the right title and description after sorting.
        List<long[]> rows = new ArrayList<>(ts);
        Collections.sort(rows, EpgXml::compareStart);
        for (long[] r : rows) {
            String[] t = txt.get((int) r[2]);
            out.add(new Models.EpgEntry(t[0], t[1], r[0], r[1], false, ""));
        }
        return out;
    }

    /**
     * Example: `UK: News 24 HD (backup)` is lowercased, loses the `uk:` prefix and the bracketed
     * part, then loses `hd`, and the non-alphanumerics are stripped to give `news24`.
     */
    public static String nameKey(String s) {
        s = (s == null ? "" : s).toLowerCase(Locale.ROOT).replace("&amp;", "&");
        // أكواد بلدان/فئات بادئة تميّز مزودي IPTV وليس الاسم الفعلي — تُحذف
        s = s.replaceFirst("^[a-z]{2,3}\\s*[:|\\-]\\s*", "");
        s = s.replaceAll("[\\(\\[].*?[\\)\\]]", " ");
        s = s.replaceAll("\\b(fhd|uhd|hd|sd|hevc|h\\.?265|4k|8k|1080p?|720p?|hq|backup|vip)\\b", " ");
        // Keeps ASCII letters, digits and the Arabic Unicode block, so Arabic names still form
        // keys.
        return s.replaceAll("[^a-z0-9\\u0600-\\u06ff]+", "");
    }

    public static Guide parse(String xml, long winFrom, long winTo) {
        Guide g = new Guide();
        Matcher ch = CHANNEL.matcher(xml);
        while (ch.find()) {
            String id = attr(ch.group(1), "id");
            if (id.isEmpty()) continue;
            Matcher d = DISPLAY.matcher(ch.group(2));
            while (d.find()) {
                String key = nameKey(unescape(d.group(1)));
                // Keys shorter than two characters are too vague to match on and are skipped; for
                // a duplicate key the first channel keeps it.
                if (key.length() >= 2 && !g.names.containsKey(key)) g.names.put(key, id);
            }
        }
        Matcher pr = PROGRAMME.matcher(xml);
        while (pr.find()) {
            long start = time(attr(pr.group(1), "start")), stop = time(attr(pr.group(1), "stop"));
            // Drops programmes whose times did not parse (0), that have no positive length, that
            // end before `winFrom`, or that start after `winTo`. One ending exactly at `winFrom`
            // is kept.
            if (start == 0 || stop == 0 || stop <= start || stop < winFrom || start > winTo) continue;
            String id = attr(pr.group(1), "channel");
            if (id.isEmpty()) continue;
            String desc = tag(pr.group(2), "desc");
            if (desc.length() > 400) desc = desc.substring(0, 400);
            List<long[]> ts = g.times.get(id);
            List<String[]> tx = null;
            if (ts == null) {
                ts = new ArrayList<>();
                g.times.put(id, ts);
                g.texts.put(id, tx = new ArrayList<>());
            } else {
                tx = g.texts.get(id);
            }
            // `ts.size()` is read before the add, so it equals the position the matching `tx.add`
            // below will fill.
            ts.add(new long[]{start, stop, ts.size()});
            tx.add(new String[]{tag(pr.group(2), "title"), desc});
            g.count++;
        }
        return g;
    }

    private static String tag(String body, String name) {
        Matcher m = Pattern.compile("<" + name + "\\b[^>]*>([\\s\\S]*?)</" + name + ">").matcher(body);
        return m.find() ? unescape(m.group(1)) : "";
    }

    /**
     * Builds the wall time in UTC and then removes the offset. For example, `+0130` subtracts 5400
     * seconds and `-0500` adds 18000. Returns 0 when the text does not match.
     */
    public static long time(String s) {
        Matcher m = TIME.matcher(s == null ? "" : s.trim());
        if (!m.find()) return 0;
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long t = c.getTimeInMillis() / 1000;
        if (m.group(7) != null) {
            long sign = "-".equals(m.group(7)) ? -1 : 1;
            t -= sign * (3600L * Integer.parseInt(m.group(8)) + 60L * Integer.parseInt(m.group(9)));
        }
        return t;
    }

    private static String codePoint(String digits, int radix, String orig) {
        try {
            int cp = Integer.parseInt(digits, radix);
            if (Character.isValidCodePoint(cp)) return new String(Character.toChars(cp));
        } catch (NumberFormatException e) {
            // Leaves an out-of-range number as written.
        }
        return orig;
    }

    public static String unescape(String s) {
        if (s == null) return "";
        // `&amp;` is replaced last, so `&amp;lt;` ends as the literal `&lt;` rather than `<`.
        s = s.replaceAll("<!\\[CDATA\\[([\\s\\S]*?)]]>", "$1").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'");
        Matcher hex = Pattern.compile("&#x([0-9a-fA-F]+);").matcher(s);
        StringBuffer hb = new StringBuffer();
        while (hex.find()) {
            hex.appendReplacement(hb, Matcher.quoteReplacement(codePoint(hex.group(1), 16, hex.group())));
        }
        hex.appendTail(hb);
        Matcher dec = Pattern.compile("&#(\\d+);").matcher(hb.toString());
        StringBuffer db = new StringBuffer();
        while (dec.find()) {
            dec.appendReplacement(db, Matcher.quoteReplacement(codePoint(dec.group(1), 10, dec.group())));
        }
        dec.appendTail(db);
        return db.toString().replace("&amp;", "&").trim();
    }
}
