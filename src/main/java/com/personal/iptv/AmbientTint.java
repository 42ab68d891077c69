/*
 * Tints a backdrop with a soft radial glow that follows focus across poster cards. attach layers a
 * GradientDrawable over the backdrop's existing background and registers a global focus listener;
 * each focus change finds the enclosing card, scales its first ImageView's drawable down to 8x8
 * pixels, averages the colour (cached per card key) and animates the gradient's centre stop
 * towards it. detach unregisters the listener and restores the original background; it may be
 * called repeatedly and on the inert holder.
 */
package com.personal.iptv;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Ambient poster tint: a radial gradient layered over a backdrop's background and recoloured to
 * the average colour of the focused card's poster. Only active when the motion level is FULL.
 */
final class AmbientTint {

  /**
   * Written into the top byte of the averaged RGB, so the glow is about a third opaque (85 of
   * 255).
   */
  private static final int TINT_ALPHA = 0x55;       // ── ambient poster glow (subtle)
  /**
   * LruCache counts each entry as size 1 by default, so this holds up to 200 card colours.
   */
  private static final int CACHE_SIZE = 200;
  private static final int SAMPLE = 8;               // 8x8 = 64 px

  /**
   * All five arguments are null together only for the inert holder, which every method tolerates.
   */
  private AmbientTint(View host, GradientDrawable radial, Drawable bgBefore,
                      View listenRoot, ViewTreeObserver.OnGlobalFocusChangeListener focusListener) {
    this.backdrop = host;
    this.radial = radial;
    this.originalBackground = bgBefore;
    this.listenRoot = listenRoot;
    this.focusListener = focusListener;
  }

  /**
   * Global-focus-change body for {@link #attach}'s focus listener. The instance is held in a
   * one-element array that is filled once it has been constructed.
   */
  public static void notifyFocusChanged(AmbientTint[] slot, View oldFocus, View newFocus) {
    AmbientTint a = slot[0];
    if (a != null) a.onFocusChanged(newFocus);
  }

  /**
   * Entry point: attach the ambient layer. When the motion level is not FULL or there is no
   * backdrop, returns an inert holder; otherwise a holder the caller detaches later.
   */
  public static AmbientTint attach(Activity activity, View tintedBackdrop) {
    if (Motion.level(activity) != Motion.Level.FULL || tintedBackdrop == null) {
      // No-op holder so callers can call detach() unconditionally; all fields null.
      return new AmbientTint(null, null, null, null, null);
    }
    GradientDrawable layer = new GradientDrawable();
    layer.setShape(GradientDrawable.RECTANGLE);
    layer.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    // Radius is 60% of the longer side, e.g. 1920x1080 gives 1152; before layout the size is 0,
    // which the layout listener below corrects.
    layer.setGradientRadius(Math.max(tintedBackdrop.getWidth(), tintedBackdrop.getHeight()) * 0.6f);
    layer.setColors(new int[] { 0x00000000, 0x00000000 }); // transparent -> replaced per-focus

    // Keep the gradient radius in step with the backdrop's size.
    tintedBackdrop.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
      int rad = Math.max(r - l, b - t);
      // Zero-size layouts are skipped so the radius never collapses to 0.
      if (rad > 0) layer.setGradientRadius(rad * 0.6f);
    });

    Drawable bgBefore = tintedBackdrop.getBackground();
    Drawable layered;
    // Wrapping keeps the old background painted underneath; bgBefore is kept so detach can put it
    // back.
    if (bgBefore != null) {
      layered = new LayerDrawable(new Drawable[] { bgBefore, layer });
    } else {
      layered = layer; // no existing bg: the radial is the whole ambient layer
    }
    tintedBackdrop.setBackground(layered);

    // The listener reaches the instance through a slot filled after construction.
    AmbientTint[] slot = new AmbientTint[1];
    FocusHighlightListener fl = new FocusHighlightListener(0, slot);
    tintedBackdrop.getViewTreeObserver().addOnGlobalFocusChangeListener(fl);
    AmbientTint inst = new AmbientTint(tintedBackdrop, layer, bgBefore, tintedBackdrop, fl);
    // Until this assignment notifyFocusChanged sees a null slot and drops focus events.
    slot[0] = inst;
    return inst;
  }

  /**
   * Mean RGB of a sampled pixel grid, ignoring near-black and near-white so a poster's
   * letterbox bars / border don't wash the tint to grey. Falls back to grey when no usable
   * pixel remains.
   */
  public static int averageColor(int[] argbPixels) {
    long r = 0, g = 0, b = 0;
    int n = 0;
    for (int px : argbPixels) {
      int pr = (px >> 16) & 0xff, pg = (px >> 8) & 0xff, pb = px & 0xff;
      // Skip near-black and near-white pixels.
      int max = Math.max(pr, Math.max(pg, pb));
      int min = Math.min(pr, Math.min(pg, pb));
      // A pixel is dropped when its brightest channel is below 0x18 or its darkest above 0xe8:
      // 0x101010 and 0xF0F0F0 are skipped, 0x2040F0 counts.
      if (max < 0x18 || min > 0xe8) continue;
      r += pr; g += pg; b += pb; n++;
    }
    // Also covers an empty array.
    if (n == 0) return 0x808080;
    // Integer division truncates each mean; the result has zero alpha, so callers add their own.
    return ((int) (r / n) << 16) | ((int) (g / n) << 8) | (int) (b / n);
  }

  /**
   * Static bridge that recolours self's gradient from the animator's current value; self must be
   * an attached holder, since radial is null on the inert one.
   */
  public static void applyAnimatedColor(AmbientTint self, ValueAnimator value) {
    self.updateRadialColor(value);
  }

  /** Recolour the radial's inner stop to the animator's current colour. */
  private void updateRadialColor(ValueAnimator va) {
    int c = (Integer) va.getAnimatedValue();
    // Centre stop takes the colour and the outer stop stays transparent, so the glow fades out
    // towards the radius.
    radial.setColors(new int[] { c, 0x00000000 });
  }

  /**
   * Walk up a few ancestors from the focused view to find the owning card (which carries
   * {@link AppResources.id#hk_card_tag}); null when focus isn't inside a card.
   */
  private static View cardRootOf(View v) {
    View cur = v;
    // Checks the view itself plus at most three ancestors; a card nested deeper is not found.
    for (int i = 0; cur != null && i <= 3; i++) {
      if ("hk_card".equals(cur.getTag(AppResources.id.hk_card_tag))) return cur;
      cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
    }
    return null;
  }

  /** Smoothly cross-fade the ambient tint to {@code toArgb} (no-op when unchanged). */
  private void fadeTo(int toArgb) {
    // Compares against the last fade's target, so refocusing the same card mid-fade does not
    // restart it.
    if (toArgb == currentArgb) return;
    if (current != null) current.cancel();
    current = ValueAnimator.ofArgb(currentArgb, toArgb);
    current.setDuration(400);
    current.addUpdateListener(new MotionUpdateListener(this, 2));
    current.start();
    // Recorded at start, so currentArgb holds the target, not the colour currently on screen.
    currentArgb = toArgb;
  }

  /** BFS for the first {@link ImageView} inside {@code root} (the poster), or null. */
  private static ImageView firstImageView(View root) {
    java.util.ArrayDeque<View> q = new java.util.ArrayDeque<>();
    q.add(root);
    while (!q.isEmpty()) {
      View v = q.poll();
      // Breadth-first order means the shallowest ImageView wins, and within one level the earliest
      // child.
      if (v instanceof ImageView) return (ImageView) v;
      if (v instanceof ViewGroup) {
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) q.add(g.getChildAt(i));
      }
    }
    return null;
  }

  private final View backdrop;            // the backdrop view to tint
  private final GradientDrawable radial;  // recolorable ambient layer
  private final Drawable originalBackground;
  private final View listenRoot;          // view whose tree observer carries the focus listener
  private final ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
  private final LruCache<String, Integer> cache = new LruCache<>(CACHE_SIZE);
  private ValueAnimator current;
  private int currentArgb = 0x00000000;
  private boolean detached;

  /** React to the global focus change: find the focused card's poster, resolve a colour, fade in. */
  private void onFocusChanged(View newFocus) {
    // Only the inert holder has a null backdrop.
    if (backdrop == null) return;
    View card = cardRootOf(newFocus);
    if (card == null) { fadeTo(0x00000000); return; }      // focus left a card
    ImageView poster = firstImageView(card);
    // A poster whose image has not loaded yet also clears the tint.
    if (poster == null || poster.getDrawable() == null) { fadeTo(0x00000000); return; }
    // Cache key: the card's item key tag if present, else a per-card identity.
    Object keyTag = card.getTag(AppResources.id.hk_item_key_tag);
    // Without a string key tag, the key is the card view's identity hash, tying the colour to that
    // view object.
    String key = keyTag instanceof String ? (String) keyTag : String.valueOf(System.identityHashCode(card));
    Integer cached = cache.get(key);
    int avg = cached != null ? cached : sample(poster.getDrawable());
    cache.put(key, avg);
    // Swaps in TINT_ALPHA as the top byte, e.g. avg 0x2040F0 becomes 0x552040F0.
    fadeTo((avg & 0xFFFFFF) | (TINT_ALPHA << 24));
  }

  /** Detach the focus listener + restore the un-tinted background. */
  public void detach() {
    // The flag makes repeat calls no-ops.
    if (detached) return; detached = true;
    if (listenRoot != null && focusListener != null) {
      listenRoot.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
    }
    if (current != null) current.cancel();
    // Restores the pre-attach background, which may be null, dropping the layered one.
    if (backdrop != null) backdrop.setBackground(originalBackground);
  }

  /** Sample the drawable to an 8x8 grid of ARGB pixels and average it (RGB only). */
  private int sample(Drawable d) {
    int[] px = new int[SAMPLE * SAMPLE];
    Bitmap src;
    if (d instanceof BitmapDrawable && (src = ((BitmapDrawable) d).getBitmap()) != null
        && src.getWidth() > 0 && src.getHeight() > 0) {
      // Filtered scaling blends each region into one sample instead of picking single pixels.
      Bitmap s = Bitmap.createScaledBitmap(src, SAMPLE, SAMPLE, true);
      s.getPixels(px, 0, SAMPLE, 0, 0, SAMPLE, SAMPLE);
      return averageColor(px) & 0xFFFFFF;
    }
    // Any other drawable with a size: render to a tiny bitmap.
    if (d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
      Bitmap bmp = Bitmap.createBitmap(SAMPLE, SAMPLE, Bitmap.Config.ARGB_8888);
      android.graphics.Canvas c = new android.graphics.Canvas(bmp);
      // The drawable is stretched to fill the new 8x8 bitmap before drawing.
      android.graphics.Rect saved = d.copyBounds();
      d.setBounds(0, 0, SAMPLE, SAMPLE);
      d.draw(c);
      d.setBounds(saved);
      bmp.getPixels(px, 0, SAMPLE, 0, 0, SAMPLE, SAMPLE);
      return averageColor(px) & 0xFFFFFF;
    }
    // Drawables without an intrinsic size, such as a ColorDrawable reporting -1, yield mid grey.
    return 0x808080;
  }
}
