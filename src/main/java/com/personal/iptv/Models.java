/*
 * Holds the catalog and guide value types: MediaEntry for playable items, Category for groups,
 * EpgEntry for programmes and the Section enum. fromJson and toJson convert a MediaEntry to and
 * from a JSONObject. Constructors normalise nulls and blanks so readers never see null strings.
 * fromJson goes through the eleven-argument constructor, so restored entries get the same
 * defaults. key() combines type and id and serves as the map key for playback URLs.
 */
package com.personal.iptv;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Plain data holders shared by the protocol layer and the UI, plus the JSON round-trip
 *  for {@link MediaEntry}. */
final class Models {
    private Models() {
    }

    /**
     * Missing keys fall back to org.json defaults of 0, false or "", which the constructor then
     * turns into its own defaults. A missing name becomes the localized no-name label, and a
     * missing extension becomes mp4 or ts by type.
     */
    public static MediaEntry fromJson(JSONObject object) {
        MediaEntry entry = new MediaEntry(
            object.optInt("id"),
            object.optString("name"),
            object.optString("extension"),
            object.optString("type"),
            object.optString("rating"),
            object.optString("description"),
            object.optString("imageUrl"),
            object.optBoolean("catchup"),
            object.optInt("catchupDays"),
            object.optString("epgChannelId"),
            object.optString("categoryId")
        );
        // Only categoryName and seriesId are restored beyond the constructor fields; cats,
        // variants, vi, badge, episodeIndex, seasonKey, addedAt and adult come back at their
        // defaults.
        entry.categoryName = object.optString("categoryName");
        entry.seriesId = object.optInt("seriesId");
        return entry;
    }

    public static JSONObject toJson(MediaEntry entry) {
        JSONObject object = new JSONObject();
        // An exception from put is swallowed, so a failing put yields an object holding only the
        // keys written before it.
        try {
            // Key names must match those read in fromJson; catchupAvailable is written under
            // "catchup".
            object.put("id", entry.id)
                .put("name", entry.name)
                .put("extension", entry.extension)
                .put("type", entry.type)
                .put("rating", entry.rating)
                .put("description", entry.description)
                .put("imageUrl", entry.imageUrl)
                .put("catchup", entry.catchupAvailable)
                .put("catchupDays", entry.catchupDays)
                .put("epgChannelId", entry.epgChannelId)
                .put("categoryId", entry.categoryId)
                .put("categoryName", entry.categoryName)
                .put("seriesId", entry.seriesId);
        } catch (Exception ignored) {
        }
        return object;
    }

    public enum Section {
        HOME,
        LIVE,
        GUIDE,
        MATCHES,
        MOVIES,
        SERIES,
        FAVORITES,
        CONTINUE,
        LAUNCHER
    }

    /** A playable item (live channel / movie / series / episode). {@code variants} holds the
     *  sources merged into one card; {@code vi} selects one of them. */
    public static final class MediaEntry {
        final int id;
        final String name;
        final String extension;
        /**
         * Compared as a string: "episode", "series" and "movie" drive isEpisode, isSeries and
         * defaultExtension, and other values count as neither.
         */
        final String type;
        final String rating;
        final String description;
        final String imageUrl;
        final boolean catchupAvailable;
        final int catchupDays;
        final String epgChannelId;
        /** Category id this item belongs to; "" when unclassified. */
        final String categoryId;
        /** Display name of the item's category; "" when unknown. */
        String categoryName = "";
        /** Categories of a merged card's variants. Null for single items —
         *  {@link #rawCategories()} falls back to {@link #categoryId}. */
        List<String> cats;
        /** Position of an episode within its season. */
        int episodeIndex;
        /** Series id for episodes. */
        int seriesId;
        /** Season label an episode belongs to; "" when unknown. */
        String seasonKey = "";
        /** Variants merged into this card; null for single items. */
        List<ChannelMerge.Variant> variants;
        /** Index of the selected variant; -1 when none is selected. */
        int vi = -1;
        /** Short label shown on the card; "" when not applicable. */
        String badge = "";
        long addedAt;
        /** Item belongs to a category flagged as adult. */
        boolean adult;

        /**
         * The shorter constructors chain to the full one, filling imageUrl "", catch-up off with 0
         * days, epgChannelId "" and categoryId "".
         */
        public MediaEntry(int id, String name, String extension, String type, String rating, String description) {
            this(id, name, extension, type, rating, description, "");
        }

        public MediaEntry(int id, String name, String extension, String type, String rating, String description, String imageUrl) {
            this(id, name, extension, type, rating, description, imageUrl, false, 0, "");
        }

        public MediaEntry(int id, String name, String extension, String type, String rating, String description, String imageUrl, boolean catchupAvailable, int catchupDays, String epgChannelId) {
            this(id, name, extension, type, rating, description, imageUrl, catchupAvailable, catchupDays, epgChannelId, "");
        }

        public MediaEntry(int id, String name, String extension, String type, String rating, String description, String imageUrl, boolean catchupAvailable, int catchupDays, String epgChannelId, String categoryId) {
            this.id = id;
            // Null or blank names, including whitespace-only ones, are replaced by a localized
            // fallback label so cards always show text.
            this.name = name == null || name.isBlank() ? I18n.t("بدون اسم") : name;
            // For example, type "movie" with extension "" gives "mp4"; any other type, including
            // "series", gives "ts".
            this.extension = extension == null || extension.isBlank() ? defaultExtension(type) : extension;
            this.type = type;
            this.rating = rating == null ? "" : rating;
            this.description = description == null ? "" : description;
            this.imageUrl = imageUrl == null ? "" : imageUrl;
            this.catchupAvailable = catchupAvailable;
            // Negative day counts are clamped, so -3 becomes 0.
            this.catchupDays = Math.max(0, catchupDays);
            this.epgChannelId = epgChannelId == null ? "" : epgChannelId;
            this.categoryId = categoryId == null ? "" : categoryId;
        }

        private static String defaultExtension(String type) {
            return "movie".equals(type) ? "mp4" : "ts";
        }

        public boolean isEpisode() {
            return "episode".equals(type);
        }

        public boolean isSeries() {
            return "series".equals(type);
        }

        /**
         * For example, type "live" with id 7 gives "live:7"; M3uClient indexes playback URLs under
         * this key.
         */
        public String key() {
            return type + ":" + id;
        }

        /** True when several variants were merged into this card. */
        public boolean merged() { return variants != null && variants.size() > 1; }

        /** A merged card's categories, or a single item's own category. */
        public List<String> rawCategories() { return cats != null ? cats : Collections.singletonList(categoryId); }
    }

    public static final class Category {
        /**
         * The same string may serve as both id and name, as M3uClient does with group titles.
         */
        final String id;
        final String name;

        public Category(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** One programme: title, optional long description, start/stop in epoch seconds,
     *  and whether catch-up playback can reach it. {@link #title}, {@link #description}
     *  and {@link #catchupStart} are never null — defaulted to the t()-localized fallback,
     *  empty, and empty respectively. */
    public static final class EpgEntry {
        final String title;
        final String description;
        final long startEpochSeconds;
        final long endEpochSeconds;
        /** Whether the programme has a catch-up archive. */
        final boolean hasArchive;
        /** Catch-up start value; never null. */
        final String catchupStart;

        public EpgEntry(String title, String description, long startEpochSeconds, long endEpochSeconds, boolean hasArchive, String catchupStart) {
            this.title = title == null || title.isBlank() ? I18n.t("برنامج بدون عنوان") : title;
            this.description = description == null ? "" : description;
            this.startEpochSeconds = startEpochSeconds;
            this.endEpochSeconds = endEpochSeconds;
            this.hasArchive = hasArchive;
            this.catchupStart = catchupStart == null ? "" : catchupStart;
        }

        /** True once the programme has ended relative to {@code nowEpochSeconds}
         *  (a known stop <= now). */
        public boolean hasEnded(long nowEpochSeconds) {
            // A stop of 0 or less counts as unknown, so such a programme never ends. With end 1000
            // at now 1000, the programme has ended.
            return endEpochSeconds > 0 && endEpochSeconds <= nowEpochSeconds;
        }

        /** True for the programme airing at {@code nowEpochSeconds}: a known start at or
         *  before now and a stop after it. */
        public boolean isNowPlaying(long nowEpochSeconds) {
            // The start must be positive and the window is half-open: with start 100 and end 200,
            // the programme plays at 100 and at 199 but not at 200.
            return startEpochSeconds > 0
                && startEpochSeconds <= nowEpochSeconds && nowEpochSeconds < endEpochSeconds;
        }
    }
}
