/*
 * Draws one accent-coloured ring over the activity's content frame and slides it onto whichever
 * marked card gains D-pad focus. attach builds the overlay and registers a global focus listener
 * and a scroll listener on listenRoot; both reach the instance through a one-element holder. Focus
 * changes go through dispatchFocus to onFocusChanged, which finds the card and calls reposition
 * with an animated move, while scrolls call reposition(false) for an instant jump. With motion OFF
 * or no D-pad likely, an inert instance with null views is returned and every method exits early.
 * detach undoes attach, including the Motion.highlightActive flag.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * One moving focus ring overlaid on the window. A single View is animated
 * (translation/size) from each focused card to the next, so a dense grid
 * costs one extra View and no relayout of the cards.
 */
final class FocusHighlight {

    /**
     * Starting side of the overlay in dp, used only until the first reposition resizes it to a
     * card; at density 2 this is 240 px.
     */
    private static final int BASE_DP = 120;

    /**
     * cardRootOf tests the starting view and then up to 3 ancestors, because the loop runs while
     * hops <= 3, so at most 4 views are examined.
     */
    private static final int MAX_ANCESTOR_LEVELS = 3;

    private final ViewGroup contentRoot;   // overlay host; null = feature off
    private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    private final ViewTreeObserver.OnScrollChangedListener scrollListener;
    private final ViewGroup listenRoot;
    private final View overlay;
    private final GradientDrawable glow;
    private final GradientDrawable ring;
    private final Motion.Level level;
    private final float density;

    /**
     * Card the ring is following, or null while hidden; the scroll listener re-reads it to keep
     * tracking the same card.
     */
    private View currentCard;
    /**
     * Makes detach run its removals only once.
     */
    private boolean detached;

    /** Returns a live instance, or an inert one when the ring is not shown. */
    public static FocusHighlight attach(Activity activity, ViewGroup listenRoot) {
        Motion.Level level = Motion.level(activity);
        // The inert instance keeps the level but has density 0 and null views and listeners, so no
        // overlay is ever added.
        if (level == Motion.Level.OFF || !dpadLikely(activity)) {
            return new FocusHighlight(null, null, null, null, null, level, 0, null, null);
        }
        // The content frame is a FrameLayout, which is why FrameLayout.LayoutParams are used when
        // adding the overlay below.
        ViewGroup contentRoot = activity.findViewById(android.R.id.content);
        float density = activity.getResources().getDisplayMetrics().density;

        GradientDrawable glow = new GradientDrawable();
        glow.setShape(GradientDrawable.RECTANGLE);
        glow.setCornerRadius(16 * density);
        // The glow has a transparent fill and a wide, faint accent stroke at alpha 0x30, and is
        // layered under the ring, which has a thin, fully opaque accent stroke and a faint fill at
        // alpha 0x14.
        glow.setColor(0x00000000);
        glow.setStroke((int) (7 * density), withAlpha(Brand.accentArgb(activity), 0x30));
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.RECTANGLE);
        ring.setCornerRadius(14 * density);
        ring.setColor(withAlpha(Brand.accentArgb(activity), 0x14));
        ring.setStroke((int) (3 * density), Brand.accentArgb(activity));

        View overlay = new View(activity);
        overlay.setBackground(new LayerDrawable(new GradientDrawable[]{glow, ring}));
        // Not focusable or clickable, so the ring never steals focus or touches from the cards
        // beneath it.
        overlay.setFocusable(false);
        overlay.setClickable(false);
        overlay.setDuplicateParentStateEnabled(false);
        // Starts invisible; the first reposition(true) sets alpha to 1.
        overlay.setAlpha(0f);
        overlay.setPivotX(0);
        overlay.setPivotY(0);
        int base = (int) (BASE_DP * density);
        // Top-left gravity makes the translation values equal the offset from the content frame's
        // top-left corner.
        contentRoot.addView(overlay, new FrameLayout.LayoutParams(base, base, Gravity.TOP | Gravity.LEFT));

        // The listeners are registered before the instance exists; they reach it through this holder.
        FocusHighlight[] holder = new FocusHighlight[1];
        // holder[0] stays null until the instance is stored below, so events that arrive before
        // then are dropped by dispatchFocus and the scroll lambda.
        FocusHighlightListener onFocus = new FocusHighlightListener(1, holder);
        ViewTreeObserver.OnScrollChangedListener onScroll = () -> {
            FocusHighlight h = holder[0];
            if (h != null) h.reposition(false);
        };
        listenRoot.getViewTreeObserver().addOnGlobalFocusChangeListener(onFocus);
        listenRoot.getViewTreeObserver().addOnScrollChangedListener(onScroll);

        FocusHighlight instance = new FocusHighlight(contentRoot, listenRoot, overlay, glow, ring,
                level, density, onFocus, onScroll);
        holder[0] = instance;
        Motion.highlightActive = true;
        return instance;
    }

    /** Called by the global focus listener with the previously and newly focused views. */
    public static void dispatchFocus(FocusHighlight[] holder, View old, View now) {
        // An empty holder means attach has not finished, and the event is ignored; the old view is
        // not used.
        FocusHighlight instance = holder[0];
        if (instance != null) instance.onFocusChanged(now);
    }

    /** Nearest ancestor carrying the hk_card marker, walking up at most 3 levels. */
    private static View cardRootOf(View from) {
        int hops = 0;
        View v = from;
        while (v != null && hops <= MAX_ANCESTOR_LEVELS) {
            // A card root is any view whose hk_card_tag tag equals the string "hk_card".
            if ("hk_card".equals(v.getTag(R.id.hk_card_tag))) return v;
            // A parent that is not a View ends the walk, and null is returned.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
            hops++;
        }
        return null;
    }

    /** Is this screen D-pad navigable, even with a touchscreen present? */
    private static boolean dpadLikely(Activity a) {
        // Any exception while probing counts as no D-pad, so no ring is shown.
        try {
            // A leanback (TV) device counts as D-pad driven whatever its configured navigation.
            if (a.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return true;
            int nav = a.getResources().getConfiguration().navigation;
            return nav == Configuration.NAVIGATION_DPAD || nav == Configuration.NAVIGATION_TRACKBALL
                    || nav == Configuration.NAVIGATION_WHEEL;
        } catch (Throwable t) {
            return false;
        }
    }

    private FocusHighlight(ViewGroup contentRoot, ViewGroup listenRoot, View overlay,
                           GradientDrawable glow, GradientDrawable ring, Motion.Level level,
                           float density, ViewTreeObserver.OnGlobalFocusChangeListener onFocus,
                           ViewTreeObserver.OnScrollChangedListener onScroll) {
        this.contentRoot = contentRoot;
        this.listenRoot = listenRoot;
        this.overlay = overlay;
        this.glow = glow;
        this.ring = ring;
        this.level = level;
        this.density = density;
        this.focusListener = onFocus;
        this.scrollListener = onScroll;
    }

    private void hide() {
        if (overlay == null) return;
        overlay.animate().cancel();
        overlay.animate().alpha(0f).setDuration(120).start();
    }

    private void onFocusChanged(View newFocus) {
        if (overlay == null) return;
        // Focus landing outside any card, or more than 3 levels below one, yields null here and
        // hides the ring.
        currentCard = cardRootOf(newFocus);
        // No ring outside cards, nor on cards tagged with hk_label_tag.
        if (currentCard == null || currentCard.getTag(R.id.hk_label_tag) != null) {
            currentCard = null;
            hide();
            return;
        }
        reposition(true);
    }

    private void reposition(boolean refocusHint) {
        if (overlay == null) return;
        // A detached or hidden card hides the ring only on a focus change; during scrolling the
        // ring is left where it was.
        if (currentCard == null || !currentCard.isAttachedToWindow() || !currentCard.isShown()) {
            if (refocusHint) hide();
            return;
        }
        int[] cardLoc = new int[2];
        int[] rootLoc = new int[2];
        currentCard.getLocationInWindow(cardLoc);
        contentRoot.getLocationInWindow(rootLoc);
        // Both locations are in window coordinates, so subtracting gives the offset inside the
        // content frame; a card at (300, 500) with the frame at (0, 80) gives a translation of
        // (300, 420).
        float tx = cardLoc[0] - rootLoc[0];
        float ty = cardLoc[1] - rootLoc[1];
        int w = currentCard.getWidth();
        int h = currentCard.getHeight();
        // A card with no size yet, not laid out, leaves the overlay unchanged.
        if (w <= 0 || h <= 0) return;

        ViewGroup.LayoutParams lp = overlay.getLayoutParams();
        // New layout params are applied only when the size differs, so scroll events over
        // same-size cards cause no layout pass.
        if (lp.width != w || lp.height != h) {
            lp.width = w;
            lp.height = h;
            overlay.setLayoutParams(lp);
        }
        // Cancelling first stops an in-flight animation from later overriding the position set
        // here.
        overlay.animate().cancel();
        if (!refocusHint) {
            // Scroll tracking: instant, no spring — the card itself is moving.
            overlay.setTranslationX(tx);
            overlay.setTranslationY(ty);
            return;
        }
        // Alpha is set to 1 at once, so a ring that was fading out in hide becomes fully visible
        // immediately.
        overlay.setAlpha(1f);
        // FULL motion gives a 220 ms move with a slight overshoot; any other level gives a 120 ms
        // decelerating move.
        if (level == Motion.Level.FULL) {
            overlay.animate().translationX(tx).translationY(ty).alpha(1f)
                    .setDuration(220)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(0.8f))
                    .start();
        } else {
            overlay.animate().translationX(tx).translationY(ty).alpha(1f)
                    .setDuration(120)
                    .setInterpolator(new android.view.animation.DecelerateInterpolator())
                    .start();
        }
    }

    /** Idempotent and null-safe. */
    public void detach() {
        if (detached) return;
        detached = true;
        if (listenRoot != null && focusListener != null)
            listenRoot.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        if (listenRoot != null && scrollListener != null)
            listenRoot.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        // The overlay is removed only for a live instance, because the inert one has neither
        // overlay nor content root.
        if (contentRoot != null && overlay != null) {
            overlay.animate().cancel();
            contentRoot.removeView(overlay);
        }
        Motion.highlightActive = false;
    }

    private static int withAlpha(int rgb, int alpha) {
        // Keeps the RGB bits and replaces the alpha byte: 0xFF3366CC with alpha 0x30 becomes
        // 0x303366CC.
        return (rgb & 0x00FFFFFF) | (alpha << 24);
    }
}
