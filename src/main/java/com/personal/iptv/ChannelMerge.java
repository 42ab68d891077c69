package com.personal.iptv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChannelMerge {
    static final String BASIC = "أساسي";

    private static final String SEP = "[\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF\\-_|:()\\[\\]]";
    private static final String WS = "\\t\\n\\u000B\\f\\r \\u00A0\\u1680\\u2000-\\u200A\\u2028\\u2029\\u202F\\u205F\\u3000\\uFEFF";
    private static final Pattern TAG = Pattern.compile(
            "^(mini|low|sd|nano|hq|fhd|uhd|hd|4k|8k|h\\.?265|h\\.?264|hevc|power|pure|full|[0-9]+(?:\\.[0-9]+)?k|[0-9]+(?:\\.[0-9]+)?(?:/[0-9]+)?m(?:bps)?|[0-9]{3,4}p)$",
            Pattern.CASE_INSENSITIVE
    );
    private static final Map<String, Double> LEVEL = new HashMap<>();

    static {
        LEVEL.put("mini", 0.5);
        LEVEL.put("low", 1.0);
        LEVEL.put("sd", 2.0);
        LEVEL.put("nano", 2.0);
        LEVEL.put("hd", 3.0);
        LEVEL.put("hq", 4.0);
        LEVEL.put("fhd", 5.0);
        LEVEL.put("full", 5.0);
        LEVEL.put("pure", 6.0);
        LEVEL.put("uhd", 8.0);
        LEVEL.put("4k", 8.0);
        LEVEL.put("8k", 12.0);
        LEVEL.put("power", 8.0);
    }

    private static final Pattern HARAKAT = Pattern.compile("[\\u064B-\\u0652\\u0640]");
    // حد مصلوق صارم: لا تعالج حروفاً ولا أرقاماً ولا _.
    private static final Pattern GLUED = Pattern.compile(
            "(?<![A-Za-z0-9_])(hd|sd|fhd|uhd)([0-9]{1,2})(?![A-Za-z0-9_])",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern H26X = Pattern.compile(
            "([" + SEP + "]|^)(h)\\.(26[45])",
            Pattern.CASE_INSENSITIVE
    );
    private static final Pattern SEP_RUN =
            Pattern.compile("[" + SEP + "]+");
    private static final Pattern ONLY_SEP =
            Pattern.compile("^[" + SEP + "]+$");
    private static final Pattern ANY_SEP = Pattern.compile("[" + SEP + "]");
    private static final Pattern TRAIL_SEP =
            Pattern.compile("[" + SEP + "]+$");
    private static final Pattern LEAD_SEP =
            Pattern.compile("^[" + SEP + "]+");
    private static final Pattern MULTI_WS =
            Pattern.compile("[" + WS + "]{2,}");
    private static final Pattern HAS_WS =
            Pattern.compile("[" + WS + "]");
    private static final Pattern NOT_KEY =
            Pattern.compile("[^0-9a-z\\u0600-\\u06FF+]");
    private static final Pattern MBPS = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(?:/([0-9]+))?m");
    private static final Pattern KBPS = Pattern.compile("^([0-9]+)k$");
    private static final Pattern DUP_SUFFIX = Pattern.compile(" \\([0-9]+\\)$");

    private ChannelMerge() {
    }

    public static int compareVariants(Variant a, Variant b) {
        return compareByScoreThenRate(a, b);
    }

    public static List<Cat> categories(List<String[]> cats) {
        ArrayList<Cat> out = new ArrayList<>();
        HashMap<String, Cat> by = new HashMap<>();
        for (String[] c : cats) {
            Parsed p = parse(c[1]);
            String key = p.key.isEmpty() ? c[0] : p.key;
            Cat e = by.get(key);
            if (e != null) {
                e.id = e.id + "," + c[0];
                e.parts++;
            } else {
                Cat n = new Cat(String.valueOf(c[0]),
                        p.tags.isEmpty() ? c[1] : p.clean);
                by.put(key, n);
                out.add(n);
            }
        }
        return out;
    }

    private static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static LinkedHashMap<String, Group> group(List<Raw> rows) {
        LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
        for (Raw r : rows) {
            Parsed p = parse(r.name);
            if (p.key.isEmpty()) continue;
            String key = p.key;
            Group g = groups.get(key);
            if (g != null) {
                boolean clash = false;
                for (Variant x : g.variants) {
                    if (replaceAll(DUP_SUFFIX, x.label, "")
                            .equals(p.label) && !equalsNullSafe(x.categoryId, r.categoryId)) {
                        clash = true;
                        break;
                    }
                }
                if (clash) {
                    key = p.key + "#" + r.categoryId;
                    g = groups.get(key);
                }
            }
            if (g == null) {
                g = new Group(key, p.clean, r);
                groups.put(key, g);
            }
            if (!HAS_WS.matcher(g.name).find() && HAS_WS.matcher(p.clean).find()) {
                g.name = p.clean;
            }
            boolean dup = false;
            for (Variant x : g.variants) {
                if (x.id == r.id) {
                    dup = true;
                    break;
                }
            }
            if (dup) continue;

            g.variants.add(new Variant(
                    r.id, r.extension, p.label, p.rate, p.score, p.h265, r.name, r.categoryId
            ));
        }

        for (Group g : groups.values()) {
            Collections.sort(g.variants, (a, b) -> compareByScoreThenRate(a, b));
            HashMap<String, Integer> seen = new HashMap<>();
            for (Variant v : g.variants) {
                Integer seenCount = seen.get(v.label);
                int n = (seenCount == null ? 0 : seenCount) + 1;
                seen.put(v.label, n);
                if (n > 1) v.label = v.label + " (" + n + ")";
            }
        }

        return groups;
    }

    private static int compareByScoreThenRate(Variant a, Variant b) {
        int byScore = Double.compare(b.score, a.score);
        return byScore == 0 ? Double.compare(a.rate, b.rate) : byScore;
    }

    public static Parsed parse(String name) {
        List<String> tokens = split(name);
        StringBuilder untagged = new StringBuilder();
        ArrayList<String> tags = new ArrayList<>();
        for (String t : tokens) {
            if (t.isEmpty() || ONLY_SEP.matcher(t).matches()) {
                untagged.append(t);
            } else if (TAG.matcher(t).matches() && !replaceAll(ANY_SEP,
                    untagged.toString(), "").isEmpty()) {
                tags.add(t);
            } else {
                untagged.append(t);
            }
        }
        String clean = replaceAll(TRAIL_SEP, untagged.toString(), "");
        clean = replaceAll(LEAD_SEP, clean, "");
        clean = replaceAll(MULTI_WS, clean, " ");

        Parsed p = new Parsed();
        p.clean = clean;
        p.key = replaceAll(NOT_KEY, clean.toLowerCase(Locale.ROOT), "");

        double maxRate = 0;
        double maxLevel = 0;
        boolean h265 = false;
        for (String t : tags) {
            String c = t.toLowerCase(Locale.ROOT);
            int dot = c.indexOf('.');
            if (dot >= 0 && c.startsWith("h")) {
                c = c.substring(0, dot) + c.substring(dot + 1);
            }
            Matcher m = MBPS.matcher(c);
            if (m.find()) {
                String hi = m.group(2);
                double v = Double.parseDouble(hi == null || hi.isEmpty() ? m.group(1) : hi);
                maxRate = Math.max(maxRate, v);
            }
            Matcher k = KBPS.matcher(c);
            if (k.find()) {
                double kb = Double.parseDouble(k.group(1));
                if (kb >= 100) maxRate = Math.max(maxRate, kb / 1000);
            }
            Double lv = LEVEL.get(c);
            if (lv != null && lv != 0) maxLevel = Math.max(maxLevel, lv);
            if (c.equals("h265") || c.equals("hevc")) h265 = true;
        }

        p.tags = tags;
        p.h265 = h265;
        double rateOnly = maxRate != 0 ? maxRate : (maxLevel != 0 ? maxLevel : 2.5);
        p.rate = rateOnly;
        p.score = rateOnly * (h265 ? 1.6 : 1.0);

        if (tags.isEmpty()) {
            p.label = BASIC;
        } else {
            StringBuilder sb = new StringBuilder();
            for (String t : tags) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(t.toUpperCase(Locale.ROOT)
                        .replaceFirst("H\\.265", "H265"));
            }
            p.label = sb.toString();
        }
        return p;
    }

    public static int pick(List<Variant> variants, String label, double cap) {
        if (label != null) {
            if (!label.isEmpty()) {
                for (int i = 0; i < variants.size(); i++) {
                    if (variants.get(i).label.equals(label)) return i;
                }
            }
        }
        double maxRate = cap == 0 || Double.isNaN(cap) ? 4 : cap;
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).rate <= maxRate && !variants.get(i).h265) return i;
        }
        for (int i = 0; i < variants.size(); i++) {
            if (variants.get(i).rate <= maxRate) return i;
        }
        return variants.size() - 1;
    }

    private static String replaceAll(Pattern p, String s, String by) {
        return p.matcher(s).replaceAll(by);
    }

    private static List<String> split(String s) {
        String x = replaceAll(HARAKAT, s == null ? "" : s, "");
        x = replaceAll(GLUED, x, "$1 $2");
        x = replaceAll(H26X, x, "$1$2$3");
        ArrayList<String> parts = new ArrayList<>();
        Matcher m = SEP_RUN.matcher(x);
        int i = 0;
        while (m.find()) {
            if (m.end() == m.start()) continue;
            parts.add(x.substring(i, m.start()));
            parts.add(m.group());
            i = m.end();
        }
        parts.add(x.substring(i));
        return parts;
    }

    public static final class Parsed {
        String clean;
        String key;
        List<String> tags;
        String label;
        double rate;
        double score;
        boolean h265;
    }

    public static final class Raw {
        final int id;
        final String name;
        final String extension;
        final String categoryId;
        final Object source;

        public Raw(int id, String name, String extension, String categoryId, Object source) {
            this.id = id;
            this.name = name;
            this.extension = extension;
            this.categoryId = categoryId;
            this.source = source;
        }
    }

    public static final class Variant {
        final int id;
        final String extension;
        String label;
        final double rate;
        final double score;
        final boolean h265;
        final String name;
        final String categoryId;

        public Variant(int id, String extension, String label, double rate,
                       double score, boolean h265, String name, String categoryId) {
            this.id = id;
            this.extension = extension;
            this.label = label;
            this.rate = rate;
            this.score = score;
            this.h265 = h265;
            this.name = name;
            this.categoryId = categoryId;
        }
    }

    public static final class Group {
        final String key;
        String name;
        final Raw first;
        final List<Variant> variants = new ArrayList<>();

        public Group(String key, String name, Raw first) {
            this.key = key;
            this.name = name;
            this.first = first;
        }
    }

    public static final class Cat {
        String id;
        final String name;
        int parts;

        public Cat(String id, String name) {
            this.id = id;
            this.name = name;
            this.parts = 1;
        }
    }
}
