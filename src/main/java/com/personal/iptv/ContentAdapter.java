/*
 * Shows a list of media entries as either wide rows or poster tiles, and keeps three lists in
 * step: original holds the feed order, source is a sorted copy of it, and shown is the filtered
 * subset that the RecyclerView actually binds. Every setter for sort or filter state ends in
 * applySort or applyFilter, which rebuild those lists in that order and then call
 * notifyDataSetChanged. View holders are built in code rather than inflated, and focus listeners
 * restyle each card. Binding fills in the text, the favorite star, the Glide artwork and the
 * resume progress bar, and routes clicks to the Click callback and to FavoriteStore.
 */
package com.personal.iptv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterInside;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Content cards: artwork, title and type/rating metadata, with search,
 * filter and sort support.
 */
final class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.Holder> {
    /**
     * Holds the views of one card. progressTrack and progressFill are null for row cards, and
     * several bind steps check for that null to tell a poster holder from a row holder.
     */
    public static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView meta;
        final ImageButton favorite;
        /** Progress track/fill — only present in the poster layout. */
        final View progressTrack;
        final View progressFill;

        public Holder(View itemView, ImageView image, TextView title,
             TextView meta, ImageButton favorite,
             View progressTrack, View progressFill) {
            super(itemView);
            this.image = image;
            this.title = title;
            this.meta = meta;
            this.favorite = favorite;
            this.progressTrack = progressTrack;
            this.progressFill = progressFill;
        }
    }

    /**
     * Called with the bound entry when a whole card is clicked.
     */
    public interface Click {
        void run(Models.MediaEntry entry);
    }

    /**
     * View type values returned by getItemViewType; POSTER builds a FrameLayout tile and ROW
     * builds a horizontal LinearLayout.
     */
    private static final int ROW = 0;
    private static final int POSTER = 1;

    /**
     * A sorted copy of original; applySort rebuilds it from scratch each time, so sorts never
     * stack.
     */
    private final List<Models.MediaEntry> source =
            new ArrayList<>();
    /**
     * The filtered subset of source in display order; every position-based method indexes this
     * list.
     */
    private final List<Models.MediaEntry> shown =
            new ArrayList<>();
    private final Click click;
    private final FavoriteStore favorites;
    private final Runnable favoriteChanged;
    /**
     * Always stored already normalised by Search.norm, so applyFilter can compare it without
     * normalising again.
     */
    private String query = "";
    /**
     * applyFilter acts only on the values "arabic" and "foreign"; any other value, including
     * "all", keeps every item.
     */
    private String languageFilter = "all";
    /**
     * Zero turns the rating filter off, so unrated items, which rate as 0, pass.
     */
    private double minRating = 0;
    private boolean favoritesOnly = false;
    private boolean catchupOnly = false;
    private String yearFilter = "";
    private String sortMode = "default";
    private boolean showRatings;
    /** Fixed card width (px); 0 = fill the row/grid layout. */
    private int fixedWidth = 0;
    /** Original (feed) order kept so "default" sort can be restored. */
    private final List<Models.MediaEntry> original =
            new ArrayList<>();

    /**
     * The rating preference is read only here and in refreshPreferences. Stable ids let
     * RecyclerView match cards across notifyDataSetChanged.
     */
    public ContentAdapter(Context context, Click click,
                    FavoriteStore favorites, Runnable favoriteChanged) {
        this.click = click;
        this.favorites = favorites;
        this.favoriteChanged = favoriteChanged;
        this.showRatings = new AppSettings(context).showRatings();
        setHasStableIds(true);
    }

    /**
     * Ids come from the hash of the entry key, so two different keys with equal hashes would
     * report the same id.
     */
    @Override public long getItemId(int position) {
        return shown.get(position).key().hashCode();
    }

    /**
     * Both copies are reset, and then the current sort and filters are applied again, so a new
     * feed keeps the user's settings.
     */
    public void setItems(
            List<Models.MediaEntry> items) {
        original.clear();
        original.addAll(items);
        source.clear();
        source.addAll(items);
        applySort();
    }

    /**
     * An empty or blank query turns the name match off.
     */
    public void filter(String value) {
        query = Search.norm(value);
        applyFilter();
    }

    public void setLanguageFilter(String value) {
        languageFilter = value == null ? "all" : value;
        applyFilter();
    }

    public void setMinRating(double value) {
        minRating = value;
        applyFilter();
    }

    public void setFavoritesOnly(boolean value) {
        favoritesOnly = value;
        applyFilter();
    }

    /** Filter to items with catch-up (replay) available. */
    public void setCatchupOnly(boolean value) {
        catchupOnly = value;
        applyFilter();
    }

    public boolean catchupOnly() { return catchupOnly; }

    /** Filter to a release year (as typed). Empty keeps everything. */
    public void setYearFilter(String value) {
        // The value is trimmed, so "  2019 " filters on "2019".
        yearFilter = value == null ? "" : value.trim();
        applyFilter();
    }

    /** "newest" | "rating" | "name_asc" | "name_desc" | "default". */
    public void setSort(String mode) {
        // A null mode, or any string not handled in applySort, falls through to the unsorted feed
        // order.
        sortMode = mode == null ? "default" : mode;
        applySort();
    }

    public String sortMode() {
        return sortMode;
    }

    public String yearFilter() { return yearFilter; }

    private void applySort() {
        // Restarting from original is what lets "default" undo an earlier sort.
        source.clear();
        source.addAll(original);
        // Collections.sort is stable, so entries that compare equal (the same rating or the same
        // name) keep their feed order.
        switch (sortMode) {
            case "newest":
                Collections.sort(source, ContentAdapter::compareAddedDesc);
                break;
            case "rating":
                Collections.sort(source, ContentAdapter::compareRatingDesc);
                break;
            case "name_asc":
                Collections.sort(source, ContentAdapter::compareNameAsc);
                break;
            case "name_desc":
                Collections.sort(source, ContentAdapter::compareNameDesc);
                break;
            default:
                break; // original feed order
        }
        applyFilter();
    }

    /**
     * Newest first; entries with the same stamp are ordered by
     * descending id.
     */
    private static int compareAddedDesc(Models.MediaEntry a,
                                 Models.MediaEntry b) {
        // addedAt values 100 and 200 put the 200 entry first; with equal stamps, id 9 comes before
        // id 4.
        return a.addedAt != b.addedAt
                ? Long.compare(b.addedAt, a.addedAt)
                : Integer.compare(b.id, a.id);
    }

    private static int compareRatingDesc(
            Models.MediaEntry a,
            Models.MediaEntry b) {
        // The arguments are swapped to sort highest first; ratings of "4/5" (8.0) and "7.5" give
        // 4/5 then 7.5, and unparseable ratings sink to the end as 0.
        return Double.compare(rating(b.rating), rating(a.rating));
    }

    private static int compareNameAsc(
            Models.MediaEntry a,
            Models.MediaEntry b) {
        // Case is ignored, so "alpha" and "Alpha" compare equal and keep their feed order.
        return a.name.compareToIgnoreCase(b.name);
    }

    private static int compareNameDesc(
            Models.MediaEntry a,
            Models.MediaEntry b) {
        return b.name.compareToIgnoreCase(a.name);
    }

    /** Numeric rating in /10 terms; 0 when absent. */
    public static double rating(String value) {
        // Null, empty or whitespace-only text rates 0, the same as an unrated item everywhere
        // rating() is used.
        if (value == null || value.isBlank()) return 0;
        String number = value.trim();
        int slash = number.indexOf('/');
        // Anything after the first slash is dropped, so "8.5/10" parses as 8.5. A slash at index 0
        // leaves the text whole, and the parse then fails and returns 0.
        if (slash > 0) number = number.substring(0, slash).trim();
        try {
            double r = Double.parseDouble(number);
            // Only positive values up to 5 whose raw text contains "/5" are doubled: "4/5" becomes
            // 8.0, while "4" stays 4.0.
            if (r <= 5 && r > 0 && value.contains("/5")) {
                r = r * 2;   // X/5 → /10
            }
            return r;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /** Re-reads the rating display preference and redraws. */
    public void refreshPreferences(Context context) {
        // Only the ratings flag changes; the lists stay as they are and every visible card is
        // rebound.
        showRatings = new AppSettings(context).showRatings();
        notifyDataSetChanged();
    }

    public void clearFilters() {
        // The search query is not reset here, so a text search survives clearing the filters.
        languageFilter = "all";
        minRating = 0;
        favoritesOnly = false;
        catchupOnly = false;
        yearFilter = "";
        sortMode = "default";
        applySort();
    }

    private void applyFilter() {
        // Filters are applied in a fixed order to the already sorted source, so shown always
        // follows the current sort.
        shown.clear();
        for (Models.MediaEntry item : source) {
            if (!query.isEmpty()
                    && !Search.matches(item.name, query)) continue;
            // ContentClassifier.isArabic decides both language modes: "arabic" keeps the matches
            // and "foreign" keeps the rest.
            if ("arabic".equals(languageFilter)
                    && !ContentClassifier.isArabic(item)) continue;
            if ("foreign".equals(languageFilter)
                    && ContentClassifier.isArabic(item)) continue;
            // An item rated "3/5" scores 6.0, so with a minimum of 7 it is hidden.
            if (minRating > 0 && rating(item.rating) < minRating) continue;
            if (favoritesOnly && !favorites.contains(item)) continue;
            if (catchupOnly && !item.catchupAvailable) continue;
            // The year is matched as a substring of the name, so "2019" keeps an item named "Title
            // (2019)".
            if (!yearFilter.isEmpty()
                    && !item.name.contains(yearFilter)) continue;
            shown.add(item);
        }
        notifyDataSetChanged();
    }

    public boolean favoritesOnly() { return favoritesOnly; }
    /**
     * The sort mode counts as a filter here, but the text query does not.
     */
    public boolean hasActiveFilters() {
        return !"all".equals(languageFilter) || minRating > 0
            || favoritesOnly || catchupOnly || !yearFilter.isEmpty()
            || !"default".equals(sortMode);
    }
    public int shownCount() { return shown.size(); }
    /**
     * This counts source before filtering, so it equals the loaded item count whatever filters are
     * set.
     */
    public int totalCount() { return source.size(); }

    /** Whether any loaded item carries a usable rating. */
    public boolean hasAnyRating() {
        // This reads original, so the answer does not depend on the filters or the sort in force.
        for (Models.MediaEntry item : original) {
            if (rating(item.rating) > 0) return true;
        }
        return false;
    }

    public String languageFilter() { return languageFilter; }
    public double minRating() { return minRating; }

    @Override public int getItemViewType(int position) {
        Models.MediaEntry item = shown.get(position);
        // Series, movies and episodes get the poster tile; every other type, such as live
        // channels, gets the row card.
        return item.isSeries() || "movie".equals(item.type)
                || "episode".equals(item.type) ? POSTER : ROW;
    }

    /** Whether an adapter position renders as the poster-art tile. */
    public boolean isPosterPosition(int position) {
        // The bounds check lets callers pass any position, including NO_POSITION, without causing
        // an index error.
        return position >= 0 && position < shown.size()
                && getItemViewType(position) == POSTER;
    }

    @Override public Holder onCreateViewHolder(
            ViewGroup parent, int type) {
        Holder holder = type == POSTER
                ? createPoster(parent) : createRow(parent);
        // Only holders created after setFixedWidth see the width, because this is applied once at
        // creation and not at bind time.
        if (fixedWidth > 0) {
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
            params.width = fixedWidth;
            holder.itemView.setLayoutParams(params);
            if (type == POSTER) {
                // The tile keeps a 1:1.4 ratio: a fixed width of 200 px gives 280 px of art. The
                // label box is pushed below that, and the progress bar sits 3dp above the art's
                // bottom edge.
                int tileH = (int) (fixedWidth * 1.4f);
                int barHeight = (int) (holder.itemView.getResources()
                        .getDisplayMetrics().density * 3);
                holder.image.getLayoutParams().height = tileH;
                ((FrameLayout.LayoutParams)
                        ((View) holder.title.getParent()).getLayoutParams())
                        .topMargin = tileH;
                if (holder.progressTrack != null) {
                    ((FrameLayout.LayoutParams)
                            holder.progressTrack.getLayoutParams())
                            .topMargin = tileH - barHeight;
                }
                if (holder.progressFill != null) {
                    ((FrameLayout.LayoutParams)
                            holder.progressFill.getLayoutParams())
                            .topMargin = tileH - barHeight;
                }
            }
        }
        return holder;
    }

    /** Use a fixed item width in px; 0 fills the layout. */
    public void setFixedWidth(int widthPx) {
        // No redraw is requested here, so existing holders keep their old width, and bind only
        // uses the value to size the progress fill.
        this.fixedWidth = widthPx;
    }

    /**
     * Row card: a 64dp rounded art box, labels that take the remaining width through weight 1, and
     * a 54dp star button at the end.
     */
    private Holder createRow(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout item = base(parent, LinearLayout.HORIZONTAL,
                (int) (10 * density));
        ViewGroup.MarginLayoutParams margins =
                new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins((int) (8 * density), (int) (5 * density),
                (int) (8 * density), (int) (5 * density));
        item.setLayoutParams(margins);
        FrameLayout artFrame = new FrameLayout(context);
        GradientDrawable artBackground = new GradientDrawable();
        artBackground.setColor(ThemeColors.SURFACE2);
        artBackground.setCornerRadius(10 * density);
        artFrame.setBackground(artBackground);
        ImageView image = new ImageView(context);
        // CENTER_INSIDE with 8dp padding keeps logos whole inside the square art box instead of
        // cropping them.
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setPadding((int) (8 * density), (int) (8 * density),
                (int) (8 * density), (int) (8 * density));
        artFrame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        int art = (int) (64 * density);
        LinearLayout.LayoutParams artParams =
                new LinearLayout.LayoutParams(art, art);
        artParams.setMarginEnd((int) (14 * density));
        item.addView(artFrame, artParams);
        LabelViews labels = labels(parent, 16, 13);
        labels.box.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        item.addView(labels.box);
        ImageButton favorite = favorite(context, 54, false);
        item.addView(favorite, new LinearLayout.LayoutParams(
                (int) (54 * density), (int) (54 * density)));
        focusCard(item, density, false);
        return new Holder(item, image, labels.title, labels.meta, favorite,
                null, null);
    }

    /**
     * Poster card: a FrameLayout that stacks a 220dp cropped image, the label box placed under it
     * by top margin, a star at the top-end corner, and a 3dp progress bar over the bottom of the
     * image.
     */
    private Holder createPoster(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout card = new FrameLayout(context);
        card.setFocusable(true);
        card.setClickable(true);
        RecyclerView.LayoutParams margins =
                new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        margins.setMargins((int) (5 * density), (int) (6 * density),
                (int) (5 * density), (int) (6 * density));
        card.setLayoutParams(margins);
        // Clipping to a rounded outline trims the cropped image to the card's corner radius.
        roundOutline(card, radiusCardPx(context));
        card.setTag(AppResources.id.hk_card_tag, "hk_card");
        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(ThemeColors.SURFACE2);
        int art = (int) (220 * density);
        card.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, art));
        LabelViews labels = labels(parent, 14, 11);
        labels.box.setPadding((int) (10 * density), (int) (8 * density),
                (int) (10 * density), (int) (10 * density));
        labels.title.setMaxLines(1);
        labels.title.setEllipsize(TextUtils.TruncateAt.END);
        labels.meta.setMaxLines(1);
        labels.meta.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams labelMargins =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelMargins.gravity = android.view.Gravity.TOP;
        // The labels are placed by top margin rather than in a vertical layout, so
        // onCreateViewHolder must update this margin whenever it changes the image height.
        labelMargins.topMargin = art;
        card.addView(labels.box, labelMargins);
        // The LabelViews are stored on the card so the poster focus listener can recolour the
        // label band without a holder reference.
        card.setTag(AppResources.id.hk_label_tag, labels);
        ImageButton favorite = favorite(context, 34, true);
        int buttonSize = (int) (34 * density);
        FrameLayout.LayoutParams buttonParams =
                new FrameLayout.LayoutParams(
                        buttonSize, buttonSize);
        buttonParams.gravity = android.view.Gravity.TOP
                | android.view.Gravity.END;
        buttonParams.topMargin = (int) (6 * density);
        buttonParams.setMarginEnd((int) (6 * density));
        card.addView(favorite, buttonParams);

        // Playback-progress hairline: a fixed 3dp track plus a
        // width-fractioned fill, shown only when progress exists.
        View progressTrack = new View(context);
        progressTrack.setBackgroundColor(ThemeColors.LINE);
        progressTrack.setVisibility(View.GONE);
        FrameLayout.LayoutParams trackParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (3 * density));
        trackParams.gravity = android.view.Gravity.TOP;
        // 217dp is the 220dp image height minus the 3dp bar height, so the bar covers the bottom
        // edge of the art.
        trackParams.topMargin = (int) (217 * density);
        card.addView(progressTrack, trackParams);
        View progressFill = new View(context);
        progressFill.setBackgroundColor(Brand.accentArgb(context));
        progressFill.setVisibility(View.GONE);
        FrameLayout.LayoutParams fillParams =
                new FrameLayout.LayoutParams(0, (int) (3 * density));
        fillParams.gravity = android.view.Gravity.TOP
                | android.view.Gravity.START;
        // The fill shares the track's offset and starts at width 0; onBindViewHolder sets its
        // width from the resume percentage.
        fillParams.topMargin = trackParams.topMargin;
        card.addView(progressFill, fillParams);

        focusCard(card, density, true); // accent label band on focus

        return new Holder(card, image, labels.title, labels.meta, favorite,
                progressTrack, progressFill);
    }

    /**
     * Continue-watching progress parsed from an "X\u066a" suffix on the
     * category name; -1 when none.
     */
    public static int continuePercent(Models.MediaEntry entry) {
        String category = entry.categoryName;
        if (category == null || !category.endsWith("\u066a")) return -1;
        category = category.substring(0, category.length() - 1).trim();
        try {
            return Math.max(0, Math.min(100,
                    Integer.parseInt(category)));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Shared row container: focusable, clickable, starting with the unfocused background and
     * tagged as a card.
     */
    private static LinearLayout base(ViewGroup parent,
                                      int orientation, int padding) {
        LinearLayout item = new LinearLayout(parent.getContext());
        item.setOrientation(orientation);
        item.setGravity(android.view.Gravity.CENTER_VERTICAL);
        item.setPadding(padding, padding, padding, padding);
        item.setFocusable(true);
        item.setClickable(true);
        item.setBackground(cardBackground(parent.getContext(), false));
        item.setTag(
                AppResources.id.hk_card_tag,
                "hk_card"
        );
        return item;
    }

    /**
     * Groups the title and meta views so both card layouts and the focus listener can reach them
     * together.
     */
    public static final class LabelViews {
        final LinearLayout box;
        final TextView title;
        final TextView meta;
        public LabelViews(LinearLayout box, TextView title, TextView meta) {
            this.box = box;
            this.title = title;
            this.meta = meta;
        }
    }

    /**
     * Title text is bold and limited to two lines by default; createPoster narrows both labels to
     * one ellipsized line.
     */
    private static LabelViews labels(ViewGroup parent,
                           int titleSize, int metaSize) {
        LinearLayout box = new LinearLayout(parent.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(android.view.Gravity.CENTER_VERTICAL);
        TextView title = new TextView(parent.getContext());
        title.setTextColor(ThemeColors.FG);
        title.setTextSize(titleSize);
        title.setTypeface(title.getTypeface(),
                Typeface.BOLD);
        title.setMaxLines(2);
        TextView meta = new TextView(parent.getContext());
        meta.setTextColor(ThemeColors.MUTED);
        meta.setTextSize(metaSize);
        // The 5 is given in raw pixels, so unlike the other spacing here it does not scale with
        // density.
        meta.setPadding(0, 5, 0, 0);
        box.addView(title);
        box.addView(meta);
        return new LabelViews(box, title, meta);
    }

    /**
     * Builds the star button. Over artwork it gets an oval dark background so the star stays
     * visible; in row cards its background is transparent.
     */
    private static ImageButton favorite(Context context, int sizeDp, boolean overImage) {
        float density = context.getResources().getDisplayMetrics().density;
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.btn_star_big_off);
        // Empty star tinted with the brand star colour.
        button.setColorFilter(ContextCompat.getColor(context, AppResources.color.brand_star));
        if (overImage) {
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            // Translucent dark scrim behind the star over artwork.
            background.setColor(0x9D0B1424);
            button.setBackground(background);
        } else {
            button.setBackgroundColor(Color.TRANSPARENT);
        }
        int padding = (int) (8 * density);
        button.setPadding(padding, padding, padding, padding);
        // Because the star cannot take focus, D-pad focus always lands on the card, and the card's
        // long-click stands in for pressing the star.
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);
        int size = (int) (sizeDp * density);
        button.setMinimumWidth(size);
        button.setMinimumHeight(size);
        return button;
    }

    /** Card background; accent stroke when focused. */
    private static GradientDrawable cardBackground(Context context, boolean focused) {
        float density = context.getResources().getDisplayMetrics().density;
        // A new drawable is built on every call, and the focus listeners call this on every focus
        // change, so cards never share a drawable.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(radiusCardPx(context));
        if (focused) {
            background.setColor(ThemeColors.SURFACE2);
            background.setStroke((int) (2 * density),
                    Brand.accentArgb(context));
        } else {
            background.setColor(ThemeColors.BG2);
            background.setStroke((int) (density), ThemeColors.LINE);
        }
        return background;
    }

    /**
     * The corner radius comes from one dimension resource, so the card outlines and backgrounds
     * always match.
     */
    private static float radiusCardPx(Context context) {
        return context.getResources()
                .getDimension(AppResources.dimen.s7_radius_slate);
    }

    /** Rounds a view's clip + shadow to match its card background (API 21+). */
    private static void roundOutline(View view, float radiusPx) {
        view.setClipToOutline(true);
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View target,
                    Outline outline) {
                // Before layout the size is 0, and the outline is left untouched until the view
                // has real bounds.
                if (target.getWidth() > 0 && target.getHeight() > 0) {
                    outline.setRoundRect(0, 0, target.getWidth(),
                            target.getHeight(), radiusPx);
                }
            }
        });
    }

    /** Row focus: accent stroke, optional focus motion, sheen and haptic. */
    private static void focusCard(LinearLayout item, float density,
                                   boolean overImage) {
        // The background is swapped on both gaining and losing focus. Motion.focus runs only when
        // overImage is set, while sheen and haptic fire only on gaining focus.
        item.setOnFocusChangeListener((view, focused) -> {
            item.setBackground(cardBackground(item.getContext(), focused));
            if (overImage) {
                Motion.focus(item, focused);
            }
            if (focused) {
                Motion.sheen(item);
                Motion.haptic(item);
            }
        });
    }

    /** Poster focus: accent stroke, and the label block flips to a solid
     *  accent band (see {@code createPoster}). */
    private static void focusCard(FrameLayout card, float density,
                                   boolean overImage) {
        card.setOnFocusChangeListener((view, focused) -> {
            card.setBackground(cardBackground(card.getContext(), focused));
            // The tag is checked with instanceof, so a card without stored LabelViews still gets
            // its border and motion effects.
            Object carrier = card.getTag(AppResources.id.hk_label_tag);
            if (carrier instanceof LabelViews) {
                LabelViews labels = (LabelViews) carrier;
                labels.box.setBackgroundColor(
                        focused ? ThemeColors.ACCENT : Color.TRANSPARENT);
                labels.title.setTextColor(
                        focused ? ThemeColors.ACCENT_INK : ThemeColors.FG);
                labels.meta.setTextColor(focused
                        ? (ThemeColors.ACCENT_INK & 0x00FFFFFF) | 0xC0000000
                        : ThemeColors.MUTED);
            }
            if (overImage) {
                Motion.focus(card, focused);
            }
            if (focused) {
                Motion.sheen(card);
                Motion.haptic(card);
            }
        });
    }

    /**
     * Called again for a position on every notifyItemChanged, so all the state set here (star
     * icon, visibility, progress and listeners) is reset on each bind and never left over from a
     * recycled holder.
     */
    @Override public void onBindViewHolder(Holder holder, int position) {
        Models.MediaEntry item = shown.get(position);
        // The entry key is stored on the card view so code holding only the view can identify its
        // item.
        holder.itemView.setTag(AppResources.id.hk_item_key_tag, item.key());
        holder.title.setText(item.name);
        // The channel number is looked up only for live items; zero means none, and the label is
        // then shown without a number.
        int channelNumber = "live".equals(item.type)
                ? Channels.number(item) : 0;
        // The label branch is chosen in order: series, then episode, then movie, then live with or
        // without a channel number. Each text is passed through I18n.t.
        String category = item.isSeries() ? I18n.t("\u0645\u0633\u0644\u0633\u0644")
                : item.isEpisode() ? I18n.t("\u062d\u0644\u0642\u0629")
                : "movie".equals(item.type) ? I18n.t("\u0641\u064a\u0644\u0645")
                : channelNumber > 0
                        ? channelNumber + I18n.t("  \u00b7  \u0628\u062b \u0645\u0628\u0627\u0634\u0631")
                        : I18n.t("\u0628\u062b \u0645\u0628\u0627\u0634\u0631");
        // The rating is shown only if the preference is on and the raw text is neither blank nor
        // "0"; it is appended as typed, without the /10 conversion.
        String ratingText = showRatings && !item.rating.isBlank()
                && !"0".equals(item.rating)
                ? "  \u2605 " + item.rating : "";
        int resume = continuePercent(item);
        String resumeText = resume >= 0
                ? "  \u00b7  " + (I18n.en()
                        ? resume + "%" : resume + "\u066a") : "";
        // The badge is appended last, after a separator, and is coloured with the accent and
        // bolded across only its own span, from badgeStart to the end.
        if (item.badge != null && !item.badge.isEmpty()) {
            // Status badge in the accent, appended to the end of the meta text.
            SpannableStringBuilder meta = new SpannableStringBuilder(
                    category + ratingText + resumeText + "  \u00b7  ");
            int badgeStart = meta.length();
            meta.append(item.badge);
            meta.setSpan(new ForegroundColorSpan(
                    Brand.accentArgb(holder.meta.getContext())), badgeStart,
                    meta.length(), 0);
            meta.setSpan(new StyleSpan(Typeface.BOLD), badgeStart,
                    meta.length(), 0);
            holder.meta.setText(meta);
        } else {
            holder.meta.setText(category + ratingText + resumeText);
        }
        // The favorite state is read from the store on every bind, so a redraw after a toggle
        // shows the new star.
        boolean favorite = favorites.contains(item);
        // Swap the icon between the empty and the filled star.
        holder.favorite.setImageResource(favorite
                ? android.R.drawable.btn_star_big_on
                : android.R.drawable.btn_star_big_off);
        holder.favorite.setColorFilter(favorite
                ? ContextCompat.getColor(holder.favorite.getContext(), AppResources.color.brand_star) : 0x99FFFFFF);
        // A non-null progress track marks a poster holder, so rows always show the star and
        // posters show it only for favorites.
        if (holder.progressTrack != null) {
            // On posters the star is shown only for favorited items.
            holder.favorite.setVisibility(favorite ? View.VISIBLE : View.GONE);
        }
        holder.favorite.setContentDescription(
                I18n.t(favorite
                ? "\u0625\u0632\u0627\u0644\u0629 \u0645\u0646 \u0627\u0644\u0645\u0641\u0636\u0644\u0629"
                : "\u0625\u0636\u0627\u0641\u0629 \u0625\u0644\u0649 \u0627\u0644\u0645\u0641\u0636\u0644\u0629"));
        RequestBuilder<Drawable> request = Glide.with(holder.image)
                .load(item.imageUrl)
                .placeholder(
                        AppResources.drawable.c6_skeleton)
                .error(AppResources.drawable.ic_tv).transform(
                        new CenterInside());
        // The extra transition is attached only when Motion.on reports motion enabled; otherwise
        // the image loads with the request as built above.
        if (Motion.on(holder.image.getContext())) {
            DrawableTransitionOptions transition = DrawableTransitionOptions.with(
                    new DrawableCrossFadeFactory.Builder((int) Motion.FADE_MS)
                            .setCrossFadeEnabled(false).build());
            request = request.transition(transition);
        }
        request.into(holder.image);
        if (holder.progressTrack != null && holder.progressFill != null) {
            // The bar needs both a resume value and a fixed width. Without setFixedWidth the fill
            // width is unknown, and the bar stays hidden.
            if (resume >= 0 && fixedWidth > 0) {
                // For a 200 px card at 45%, the integer maths gives a 90 px fill; resume is
                // already clamped to 0–100, so the fill never exceeds the card.
                int fillWidth = fixedWidth * resume / 100;
                holder.progressTrack.setVisibility(View.VISIBLE);
                holder.progressFill.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams params =
                        (FrameLayout.LayoutParams) holder.progressFill.getLayoutParams();
                params.width = Math.max(0, fillWidth);
                holder.progressFill.setLayoutParams(params);
            } else {
                holder.progressTrack.setVisibility(View.GONE);
                holder.progressFill.setVisibility(View.GONE);
            }
        }
        // Listeners are set again on each bind so they capture this position's item and not an
        // earlier one.
        holder.itemView.setOnClickListener(
                itemClick -> click.run(item));
        // Long-press reuses the star's click handler, giving the unfocusable star a D-pad path;
        // returning true consumes the event.
        holder.itemView.setOnLongClickListener(longClick -> {
            holder.favorite.performClick();
            return true;
        });
        holder.favorite.setOnClickListener(
                favoriteClick -> {
            // After the toggle, only this card is redrawn. shown is not refiltered here, even when
            // favoritesOnly is on, and favoriteChanged then lets the owner react.
            favorites.toggle(item);
            Motion.haptic(favoriteClick);
            // The position is read at click time because the holder may have moved or been unbound
            // since this bind.
            int currentAdapterPosition = holder.getBindingAdapterPosition();
            if (currentAdapterPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(currentAdapterPosition);
            }
            favoriteChanged.run();
                });
    }

    /**
     * The count follows shown, so it always matches the positions that bind and getItemViewType
     * index.
     */
    @Override public int getItemCount() { return shown.size(); }
}
