/*
 * Builds the launcher's home cards, one per section in the fixed ORDER, each with a localized
 * title, description, icon and item count. Counts come first from the lists held in memory
 * (Channels, HomeShelves.CATALOG, FavoriteStore). When those are empty or throw, they come from
 * the summary LauncherSummary last saved, except for favorites. countLine turns a card's count
 * into the short label shown on it, and falls back to a generic phrase when the count is zero or
 * -1. MATCHES has text and an icon but is not in ORDER, so build never makes a card for it.
 */
package com.personal.iptv;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LauncherSections {
    /**
     * Sets the order of the cards build returns; MATCHES is left out, so its entries in the
     * switches below are only reached by direct calls.
     */
    static final Models.Section[] ORDER = {
            Models.Section.LIVE, Models.Section.MOVIES, Models.Section.SERIES,
            Models.Section.GUIDE, Models.Section.FAVORITES};

    /**
     * Fixed snapshot of one home card; every field is final and set once in the constructor.
     */
    public static final class Card {
        final Models.Section section;
        final String title;
        final String description;
        /**
         * Holds -1 when neither the in-memory lists nor the saved summary gave a number for the
         * section.
         */
        final int count;
        final int iconRes;
        /** روابط صور الأغلفة (فارغة إن لم تُمرَّر). */
        final List<String> art;
        /**
         * Needs at least three URLs, the same number LauncherSummary.save requires before it
         * stores art; one or two URLs count as no art.
         */
        public boolean hasArt() {
            return art.size() >= 3;
        }

        public Card(Models.Section section, String title, String description, int count, int iconRes) {
            this(section, title, description, count, iconRes, Collections.emptyList());
        }

        public Card(Models.Section section, String title, String description, int count, int iconRes, List<String> art) {
            this.section = section;
            this.title = title;
            this.description = description;
            this.count = count;
            this.iconRes = iconRes;
            // A null art argument becomes an empty list, so hasArt and other readers never see
            // null.
            this.art = art == null ? Collections.emptyList() : art;
        }
    }

    /**
     * Each card carries the cover art that LauncherSummary last saved for its section (none for
     * GUIDE and FAVORITES).
     */
    public static List<Card> build(Context context) {
        List<Card> cards = new ArrayList<>();
        for (Models.Section s : ORDER) {
            cards.add(new Card(s, titleFor(s), descriptionFor(s), countFor(context, s), iconFor(s),
                    LauncherSummary.art(context, s)));
        }
        return cards;
    }

    /**
     * عدد المحتوى في القسم — من الذاكرة مباشرة، وإن لم يتوفّر نستعين بالملخّص المحفوظ (عدا المفضلة).
     */
    public static int countFor(Context context, Models.Section section) {
        // Example: no channels are loaded yet, so countLive returns -1; a saved n_LIVE of 1200
        // then gives 1200, and with nothing saved the result stays -1.
        int count = countLive(context, section);
        // Favorites skip the summary because countLive gives their real size, 0 included, and
        // LauncherSummary never stores a FAVORITES count.
        if (count < 0 && section != Models.Section.FAVORITES) count = LauncherSummary.count(context, section);
        return count;
    }

    /**
     * العدد الفعليّ في الذاكرة الحالية (لا الملخّص المحفوظ)، أو {@code -1} إن لم يتوفّر.
     */
    private static int countLive(Context context, Models.Section section) {
        // An empty or missing list is reported as -1 rather than 0 so that countFor can fall back
        // to the saved summary; any Throwable also gives -1.
        try {
            switch (section) {
                case LIVE: {
                    List<Models.MediaEntry> live = Channels.list();
                    return live == null || live.isEmpty() ? -1 : live.size();
                }
                case MOVIES: {
                    List<Models.MediaEntry> shelf = HomeShelves.CATALOG.get(Models.Section.MOVIES);
                    return shelf == null || shelf.isEmpty() ? -1 : shelf.size();
                }
                case SERIES: {
                    List<Models.MediaEntry> shelf = HomeShelves.CATALOG.get(Models.Section.SERIES);
                    return shelf == null || shelf.isEmpty() ? -1 : shelf.size();
                }
                case FAVORITES:
                    // Favorites are counted exactly, so an empty store returns 0, not -1.
                    return new FavoriteStore(context).all().size();
                default:
                    // GUIDE and MATCHES have no countable content.
                    return -1;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * Sections without a case, such as any added later, get an empty title.
     */
    public static String titleFor(Models.Section section) {
        switch (section) {
            case LIVE:
                return I18n.t("القنوات");
            case MOVIES:
                return I18n.t("الأفلام");
            case SERIES:
                return I18n.t("المسلسلات");
            case MATCHES:
                return I18n.t("المباريات");
            case GUIDE:
                return I18n.t("دليل البرامج");
            case FAVORITES:
                return I18n.t("المفضلة");
            default:
                return "";
        }
    }

    public static String descriptionFor(Models.Section section) {
        switch (section) {
            case LIVE:
                return I18n.t("بث مباشر مترتب في أقسام");
            case MOVIES:
                return I18n.t("الجديد أول بأول، بالتقييم والإعلان");
            case SERIES:
                return I18n.t("كمّل من آخر حلقة وقفت عندها");
            case MATCHES:
                return I18n.t("مباريات النهارده وقنواتها في مكان واحد");
            case GUIDE:
                return I18n.t("إيه اللي شغال دلوقتي وبعدين على كل قناة");
            case FAVORITES:
                return I18n.t("القنوات والأفلام اللي حفظتها");
            default:
                return "";
        }
    }

    /**
     * Any section without its own case gets ic_tv.
     */
    public static int iconFor(Models.Section section) {
        switch (section) {
            case LIVE:
                return AppResources.drawable.ic_live;
            case MOVIES:
                return AppResources.drawable.ic_movie;
            case SERIES:
                return AppResources.drawable.ic_series;
            case MATCHES:
                return AppResources.drawable.ic_trophy;
            case GUIDE:
                return AppResources.drawable.ic_guide;
            case FAVORITES:
                return AppResources.drawable.ic_star;
            default:
                return AppResources.drawable.ic_tv;
        }
    }

    public static String greeting(int hourOfDay) {
        // Hours 5 through 16 are morning: 16 gives the morning phrase, 17 and 4 give the evening
        // one, and so do values outside 0 to 23.
        boolean morning = hourOfDay >= 5 && hourOfDay < 17;
        return I18n.t(morning ? "صباح الخير" : "مساء الخير");
    }

    /**
     * Only n > 0 gives a numeric label, so 0 and the -1 "unknown" both fall back to a phrase; in
     * English, n = 1200 on a LIVE card gives "1200+ channels". GUIDE ignores the count, and the
     * default case serves MATCHES and any other section.
     */
    public static String countLine(Card card) {
        int n = card.count;
        switch (card.section) {
            case LIVE:
                return n > 0 ? (I18n.en() ? (n + "+ channels") : (n + "+ قناة")) : I18n.t("قنوات بث مباشر");
            case MOVIES:
                return n > 0 ? (I18n.en() ? (n + "+ movies") : (n + "+ فيلم")) : I18n.t("أفلام");
            case SERIES:
                return n > 0 ? (I18n.en() ? (n + "+ series") : (n + "+ مسلسل")) : I18n.t("مسلسلات");
            case GUIDE:
                return I18n.t("الآن والتالي");
            case FAVORITES:
                // Favorites show no "+" because their count is exact, not a summary estimate.
                return n > 0 ? (I18n.en() ? (n + " saved") : (n + " عنصر محفوظ")) : I18n.t("احفظ اللي بتحبه");
            default:
                return I18n.t("مباريات النهارده");
        }
    }

    private LauncherSections() {
    }
}
