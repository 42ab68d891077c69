/*
 * Draws a horizontally wrapping, perspective ring of section cards and moves one focused index
 * around it. setCards creates one focusable FrameLayout per card. onSizeChanged derives the card
 * size from the view and window, then a posted relayoutCardViews builds each card's art at that
 * scale and runs any entrance that was requested early. layoutRing is the single place that turns
 * the focused index into per-card transforms, focus rings and looping animations. Flings, d-pad
 * keys and clicks on side cards all change the index through move or setFocusedIndex and then
 * relayout.
 */
package com.personal.iptv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometry-driven perspective carousel.
 *
 * [LauncherGeometry] computes an absolute transform for every slot from its
 * wrap-offset, so there is a single source of truth: browsing, focus travel,
 * wrap-around and entrance all animate towards the same transform set.
 *
 * Mobile swipes and TV d-pad both drive the same focus mutation.
 */
public final class LauncherRingView extends FrameLayout {

  /**
   * Callbacks to the host. onFocusedChanged fires on every layoutRing pass, including non-animated
   * ones from setCards and resizes, so it can repeat the same index.
   */
  public interface Listener {
    void onOpen(Models.Section section);

    void onFocusedChanged(int index, Models.Section section);
  }

  private static final int ACCENT = Color.parseColor("#FFB224");

  /**
   * Parallel to cardViews: index i in one list always matches index i in the other, because both
   * are filled in the same loop in setCards.
   */
  private List<LauncherSections.Card> cards = new ArrayList<>();
  private final List<FrameLayout> cardViews = new ArrayList<>();
  /**
   * Index of the centred card; every card's offset in the ring is measured from it.
   */
  private int focused;
  /**
   * Portrait layout flag, taken from the window's aspect in onSizeChanged; it switches the shelf
   * placement, text sizes and the description line in build.
   */
  private boolean tall;
  /**
   * Card size in pixels; zero until the first onSizeChanged, and most geometry methods return
   * early while it is zero.
   */
  private float cardWidth;
  private float cardHeight;
  private Listener listener;
  private GestureDetector gestures;
  /**
   * The single looping shelf animator for the focused card; startLoops cancels it and resets its
   * target before creating a new one.
   */
  private ObjectAnimator floater;
  private boolean built;          // art assembled at current scale
  private boolean entranceWanted; // entrance requested before first build
  /**
   * All three constructors run the same init, so clipping and gesture handling do not depend on
   * whether the view is inflated or created in code.
   */
  public LauncherRingView(Context context) {
    super(context);
    init();
  }

  public LauncherRingView(Context context, android.util.AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LauncherRingView(Context context, android.util.AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  // ── construction ────────────────────────────────────────────────────

  private void init() {
    // Side cards are translated and rotated outside this view's bounds; without this they would be
    // cut off.
    setClipChildren(false);
    setClipToPadding(false);

    gestures = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        // Claiming the down event is required for the detector to report a later fling.
        return true;
      }

      @Override
      public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
        // Horizontal speed must be at least 1.2 times the vertical speed; for example vx 300 and
        // vy 300 is rejected, so vertical scrolling reaches the parent.
        if (e1 == null || Math.abs(vx) < Math.abs(vy) * 1.2f) {
          return false; // vertical fling → not ours
        }
        // Left-to-right: a leftward fling (vx < 0) gives false == false, which is true, so the
        // step is -1. Right-to-left reverses the sign. This matches the d-pad mapping in
        // dispatchKeyEvent.
        move(vx < 0 == isRtl() ? -1 : 1);
        return true;
      }
    });
  }

  private boolean isRtl() {
    return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
  }

  // ── content ─────────────────────────────────────────────────────────

  public void setCards(List<LauncherSections.Card> list) {
    // Captured before removeAllViews, because removing the focused child drops focus, and this
    // value decides whether focus is restored afterwards.
    boolean hadFocus = findFocus() != null;
    cards = list;

    removeAllViews();
    cardViews.clear();

    // The tag holds the section so callers can identify a card view. The index is captured as
    // final because the click lambda runs later.
    for (int i = 0; i < cards.size(); i++) {
      FrameLayout card = new FrameLayout(getContext());
      card.setId(View.generateViewId());
      card.setFocusable(true);
      card.setClickable(true);
      card.setTag(cards.get(i).section);

      final int index = i;
      card.setOnClickListener(v -> handleCardClick(index, v));

      if (!built) {
        card.setAlpha(0f); // shown by the entrance reveal, at the right size
      }

      cardViews.add(card);
      // Before the first size the width is 0, so each side is clamped to 1 px; relayoutCardViews
      // later sets the real size.
      LayoutParams lp = new LayoutParams(
          Math.max(1, (int) cardWidth), Math.max(1, (int) cardHeight), Gravity.CENTER);
      addView(card, lp);
    }

    // Without a size the art is built later, in relayoutCardViews. With a size, a new card list is
    // built immediately.
    if (cardWidth > 0) {
      buildAll();
    }
    // layoutRing does nothing while cardWidth is 0, so early calls only record the list.
    layoutRing(false);
    if (hadFocus) {
      requestInitialFocus();
    }
  }

  private void buildAll() {
    for (int i = 0; i < cardViews.size(); i++) {
      build(cardViews.get(i), cards.get(i));
    }
  }

  /** Assembles one card's art shelf and glass plate at the current scale. */
  private void build(FrameLayout card, LauncherSections.Card data) {
    // Build can run again after every resize, so the old children are discarded first to avoid
    // stacking duplicate art.
    card.removeAllViews();

    // All art measurements use a 500-unit reference width; with cardWidth 1000, a radius of 34
    // units becomes 68 px.
    final float radius = scaleUnitsFloat(34f);
    float density = getResources().getDisplayMetrics().density;

    // glass plate: dark panel + coloured glow corner + soft sheen
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(Color.parseColor("#122038"));
    panel.setCornerRadius(radius);

    GradientDrawable glow = new GradientDrawable();
    glow.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    // The corner glow fades from the section tint to fully transparent.
    glow.setColors(new int[]{tint(data.section), 0});
    glow.setGradientRadius(cardWidth * 0.75f);
    // shifted to the outer top corner — away from the focal art and text
    glow.setGradientCenter(isRtl() ? 0.3f : 0.7f, 0.2f);
    glow.setCornerRadius(radius);

    GradientDrawable sheen = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[]{Color.argb(36, 255, 255, 255), Color.argb(8, 255, 255, 255), Color.argb(15, 255, 255, 255)});
    sheen.setCornerRadius(radius);
    sheen.setStroke(Math.max(1, Math.round(density)), Color.argb(41, 255, 255, 255)); // 16%

    LayerDrawable glassPlate = new LayerDrawable(new Drawable[]{panel, glow, sheen});
    card.setBackground(glassPlate);

    // The outline provider captures radius, so clipping and the drawn corners keep the same curve
    // at the scale used when the card was built.
    android.view.ViewOutlineProvider clip = new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(android.view.View v, android.graphics.Outline o) {
        o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
      }
    };
    card.setOutlineProvider(clip);
    card.setClipToOutline(true);

    // Gives rotationY a perspective distance proportional to the card width, so the tilt looks the
    // same at any card size.
    card.setCameraDistance(cardWidth * 12f);

    // shelf — memorabilia staged on the plate
    FrameLayout shelf = new FrameLayout(getContext());
    shelf.setClipChildren(false);
    // portrait stages the shelf on top, centred; landscape keeps it at the
    // top end corner
    FrameLayout.LayoutParams artLp = new FrameLayout.LayoutParams(
        scaleUnits(500f), scaleUnits(300f), tall ? (Gravity.TOP | Gravity.CENTER_HORIZONTAL) : (Gravity.END | Gravity.TOP));
    boolean hasArt = data.hasArt();
    // extra sideways push for the portrait layout, tuned per section
    int artPush = 0;
    // artPush stays 0 when there is no art, so the glyph fallback is never shifted.
    if (tall) {
      // gap above the shelf, never below 28 units
      float gap = Math.max(28f, (cardHeight / (cardWidth / 500f) - 250f - 330f) / 2f + 10f);
      artLp.topMargin = scaleUnits(gap);
      if (hasArt) {
        artPush = data.section == Models.Section.LIVE ? 41
            : data.section == Models.Section.MOVIES ? 92 : 96;
      }
    }
    card.addView(shelf, artLp);
    if (tall) {
      // portrait: enlarge the shelf from its top centre and shift it sideways
      shelf.setPivotX(scaleUnitsFloat(250f));
      shelf.setPivotY(0f);
      shelf.setScaleX(1.08f);
      shelf.setScaleY(1.08f);
      // In left-to-right layouts the shift is negative. For example, LIVE at cardWidth 1000 moves
      // 41 units, which is 82 px, to the left; right-to-left mirrors this.
      shelf.setTranslationX((isRtl() ? 1 : -1) * scaleUnitsFloat(artPush));
    }
    // Both startLoops and findPill locate the shelf by this tag, so it must stay unique within a
    // card.
    shelf.setTag("art"); // focus routes the ambient floater here

    // Each art branch reads entries 0 to 2 of data.art. Posters without elevation share a Z, so
    // the order of addView decides which one draws on top.
    if (hasArt && data.section == Models.Section.MOVIES) {
      // hero poster up front, two supporting cards slightly back
      poster(shelf, data.art.get(2), 150, 210, 44, 196, -9f);
      poster(shelf, data.art.get(0), 160, 224, 30, 110, 0f);
      poster(shelf, data.art.get(1), 150, 210, 44, 30, 9f);
    } else if (hasArt && data.section == Models.Section.SERIES) {
      // overlapping slingshot
      poster(shelf, data.art.get(2), 170, 238, 26, 150, 0f);
      poster(shelf, data.art.get(1), 170, 238, 40, 95, 0f);
      poster(shelf, data.art.get(0), 170, 238, 54, 40, 0f);
      // "new episode" burst badge
      TextView burst = label(I18n.t("حلقة جديدة"), 18f, Color.parseColor("#1A1200"), true);
      GradientDrawable burstBg = new GradientDrawable();
      burstBg.setColor(ACCENT);
      burstBg.setCornerRadius(scaleUnitsFloat(16f));
      burst.setBackground(burstBg);
      burst.setPadding(scaleUnits(12f), scaleUnits(4f), scaleUnits(12f), scaleUnits(4f));
      burst.setElevation(scaleUnitsFloat(12f));
      FrameLayout.LayoutParams burstLp = new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
      burstLp.topMargin = scaleUnits(248f);
      burstLp.setMarginEnd(scaleUnits(54f));
      shelf.addView(burst, burstLp);
    } else if (hasArt && data.section == Models.Section.LIVE) {
      // logo/pixel tiles instead of posters
      tile(shelf, data.art.get(2), 92, 250);
      tile(shelf, data.art.get(1), 150, 140);
      tile(shelf, data.art.get(0), 84, 40);
    } else {
      // no cached art: one large, accent-tinted brand glyph
      ImageView glyph = new ImageView(getContext());
      // Fallback used when hasArt is false or the section has no art branch, for example sections
      // other than MOVIES, SERIES and LIVE.
      glyph.setImageResource(data.iconRes);
      glyph.setColorFilter(ACCENT);
      glyph.setScaleType(ImageView.ScaleType.FIT_CENTER);
      int size = tall ? 210 : 190;
      FrameLayout.LayoutParams glyphLp = new FrameLayout.LayoutParams(
          scaleUnits(size), scaleUnits(size), Gravity.END | Gravity.TOP);
      glyphLp.topMargin = scaleUnits(40f);
      glyphLp.setMarginEnd(scaleUnits(tall ? 145f : 50f));
      // glyphs have uneven internal margins — keep them inside a circle
      int pad = scaleUnits(size * 0.12f);
      glyph.setPadding(pad, pad, pad, pad);
      shelf.addView(glyph, glyphLp);
    }

    // live pill — top-start (RTL = right), clear of the hero poster
    if (data.section == Models.Section.LIVE) {
      // The pill belongs to the LIVE card regardless of art, and is added to the shelf, so it
      // floats with the shelf when that card is focused.
      TextView pill = label("●  " + I18n.t("مباشر"), 18f, Color.WHITE, true);
      GradientDrawable pillBg = new GradientDrawable();
      pillBg.setColor(Color.argb(51, 255, 90, 95));
      pillBg.setStroke(Math.max(1, scaleUnits(2f)), Color.argb(140, 255, 90, 95));
      pillBg.setCornerRadius(scaleUnitsFloat(99f));
      pill.setBackground(pillBg);
      pill.setPadding(scaleUnits(14f), scaleUnits(4f), scaleUnits(14f), scaleUnits(4f));
      pill.setElevation(scaleUnitsFloat(14f));

      FrameLayout.LayoutParams pillLp = new FrameLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.TOP);
      pillLp.topMargin = scaleUnits(30f);
      // portrait: over the wide gap between the art and the text below
      pillLp.setMarginStart(scaleUnits(tall ? 90f : 30f));
      shelf.addView(pill, pillLp);

      // The pulse is created but not started here. startLoops starts it only for the focused card.
      // With motion off there is no tag, so findPill never finds this pill.
      if (Motion.on(getContext())) {
        ObjectAnimator pulse = ObjectAnimator.ofFloat(pill, View.ALPHA, 1f, .55f);
        pulse.setDuration(800);
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pill.setTag(pulse);
      }
    }

    // title block — bottom of the plate: bold headline + coloured count
    // line + description
    LinearLayout text = new LinearLayout(getContext());
    // Anchored to the bottom with matching start and end margins, so long titles can span the full
    // card width less 68 units.
    text.setOrientation(LinearLayout.VERTICAL);
    FrameLayout.LayoutParams textLp = new FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
    textLp.setMarginStart(scaleUnits(34f));
    textLp.setMarginEnd(scaleUnits(34f));
    textLp.bottomMargin = scaleUnits(tall ? 34f : 30f);

    android.graphics.Typeface changa = null;
    // Any throwable from the font lookup leaves changa null, and the title keeps the default bold
    // face set by label.
    try {
      changa = androidx.core.content.res.ResourcesCompat.getFont(getContext(), R.font.changa);
    } catch (Throwable ignored) {
    }

    // Portrait titles are larger, at 58 units against 44, to fill the taller plate.
    TextView title = label(data.title, tall ? 58f : 44f, Color.WHITE, true);
    if (changa != null) {
      title.setTypeface(changa, android.graphics.Typeface.BOLD);
    }
    title.setIncludeFontPadding(false);
    text.addView(title);
    // the count line takes the accent colour on portrait
    TextView countLine = label(LauncherSections.countLine(data), tall ? 26f : 21f,
        tall ? ACCENT : Color.parseColor("#C9D2E3"), tall);
    // The count line is bold only in portrait, because the last argument to label is tall.
    LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    countLp.topMargin = scaleUnits(tall ? 10f : 6f);
    text.addView(countLine, countLp);

    // The description is portrait-only and wraps to at most two lines, overriding the single-line
    // default from label.
    if (tall) {
      TextView desc = label(data.description, 24f, Color.parseColor("#C9D2E3"), false);
      desc.setSingleLine(false);
      desc.setLineSpacing(0f, 1.3f);
      desc.setMaxLines(2);
      LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
      descLp.topMargin = scaleUnits(12f);
      text.addView(desc, descLp);
    }
    card.addView(text, textLp);

    // focus ring overlay — shown on the focused card only
    GradientDrawable ring = new GradientDrawable();
    // The focus ring is a stroke-only foreground with the plate's radius. The stroke is at least 2
    // px, or 2 dp when the density is higher.
    ring.setCornerRadius(radius);
    ring.setStroke(Math.max(2, Math.round(density * 2f)), ACCENT);
    ring.setColor(Color.TRANSPARENT);
    card.setForeground(ring);
    // The ring starts hidden; layoutRing sets its alpha to 255 only for the card at offset 0.
    ring.setAlpha(0);

    // Screen readers get the title and count line read together as one description.
    card.setContentDescription(data.title + "، " + LauncherSections.countLine(data));
  }

  /**
   * The w, h, top and endMargin arguments are in 500-wide shelf units, and tilt is in degrees.
   * Because the gravity is END, endMargin counts from the end edge and flips side in right-to-left
   * layouts.
   */
  private void poster(FrameLayout shelf, String url, int w, int h, int top, int endMargin, float tilt) {
    ImageView img = new ImageView(getContext());
    img.setScaleType(ImageView.ScaleType.CENTER_CROP);
    img.setBackgroundColor(Color.parseColor("#0E1A2E"));
    rounded(img, scaleUnitsFloat(16f));
    // Shadows are added only at the FULL motion level.
    if (Motion.level(getContext()) == Motion.Level.FULL) {
      img.setElevation(scaleUnitsFloat(10f));
    }
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        scaleUnits(w), scaleUnits(h), Gravity.END | Gravity.TOP); // RTL coord
    lp.topMargin = scaleUnits(top);
    lp.setMarginEnd(scaleUnits(endMargin));
    img.setRotation(tilt);
    shelf.addView(img, lp);

    // The image load is tied to this view. The requested size is clamped to at least 1 px, since a
    // very small card width can round scaleUnits down to 0.
    com.bumptech.glide.Glide.with(this)
        .load(url)
        .override(Math.max(1, scaleUnits(w)), Math.max(1, scaleUnits(h)))
        .transform(new com.bumptech.glide.load.resource.bitmap.CenterCrop())
        .into(img);
  }

  private void tile(FrameLayout shelf, String url, int top, int endMargin) {
    ImageView img = new ImageView(getContext());
    img.setScaleType(ImageView.ScaleType.FIT_CENTER);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.parseColor("#0E1A2E"));
    bg.setCornerRadius(scaleUnitsFloat(16f));
    bg.setStroke(Math.max(1, scaleUnits(2f)), Color.argb(36, 255, 255, 255));
    img.setBackground(bg);
    rounded(img, scaleUnitsFloat(16f));
    if (Motion.level(getContext()) == Motion.Level.FULL) {
      img.setElevation(scaleUnitsFloat(8f));
    }
    // Logos are inset 18 units inside their framed background and fitted without cropping.
    int pad = scaleUnits(18f);
    img.setPadding(pad, pad, pad, pad);

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        scaleUnits(128f), scaleUnits(128f), Gravity.END | Gravity.TOP);
    lp.topMargin = scaleUnits(top);
    lp.setMarginEnd(scaleUnits(endMargin));
    shelf.addView(img, lp);

    com.bumptech.glide.Glide.with(this)
        .load(url)
        .override(Math.max(1, scaleUnits(128f)), Math.max(1, scaleUnits(128f)))
        .into(img);
  }

  /**
   * sizeUnits is in 500-wide card units and is applied as raw pixels after scaling. For example,
   * 44 at cardWidth 750 gives 66 px.
   */
  private TextView label(String text, float sizeUnits, int color, boolean bold) {
    TextView tv = new TextView(getContext());
    tv.setText(text);
    tv.setTextColor(color);
    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleUnitsFloat(sizeUnits));
    if (bold) {
      tv.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
    }
    tv.setSingleLine(true);
    tv.setTextAlignment(TEXT_ALIGNMENT_VIEW_START);
    return tv;
  }

  /**
   * Clips the view's content to a rounded rectangle that follows the view's current size, so
   * cropped poster corners match the background.
   */
  private static void rounded(View v, float radius) {
    v.setOutlineProvider(new android.view.ViewOutlineProvider() {
      @Override
      public void getOutline(android.view.View view, android.graphics.Outline o) {
        o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
      }
    });
    v.setClipToOutline(true);
  }

  // ── geometry ────────────────────────────────────────────────────────

  private void relayoutCardViews() {
    // The layout params change and the art is rebuilt at the new scale. Only after that is built
    // set, so setCards stops hiding new cards.
    for (View card : cardViews) {
      ViewGroup.LayoutParams lp = card.getLayoutParams();
      lp.width = (int) cardWidth;
      lp.height = (int) cardHeight;
      card.setLayoutParams(lp);
    }
    buildAll();
    built = true;
    layoutRing(false);
    // Runs an entrance deferred by playEntrance. The flag is cleared first, so later resizes do
    // not replay it.
    if (entranceWanted) {
      entranceWanted = false;
      runEntrance();
    }
  }

  /** Derives every card's transform from its wrap-offset and animates there. */
  public void layoutRing(boolean animate) {
    // Without a size or cards there is nothing to place, and the listener is not notified.
    if (cardWidth <= 0 || cardViews.isEmpty()) {
      return;
    }
    final boolean rtl = isRtl();
    final int count = cardViews.size();
    final boolean motion = Motion.on(getContext());

    for (int i = 0; i < count; i++) {
      FrameLayout card = cardViews.get(i);
      // wrapOffset gives each card's signed distance from the focused card around the ring. Offset
      // 0 always means the centred card.
      final int off = LauncherGeometry.wrapOffset(i, focused, count);
      final LauncherGeometry.Transform t = LauncherGeometry.transformFor(off, cardWidth, tall, rtl);

      // focused: ring fades in, pivot centred, lifted in Z
      if (card.getForeground() != null) {
        card.getForeground().setAlpha(off == 0 ? 255 : 0);
      }
      card.setPivotX(cardWidth / 2f);
      card.setPivotY(cardHeight / 2f);
      // The centred card sits at Z 3, and the others sink by their distance: offset ±2 gives Z -2.
      // This makes nearer cards draw over farther ones.
      card.setTranslationZ(off == 0 ? 3f : -Math.abs(off));
      // Hidden slots lose focusability, so d-pad focus search cannot land on a card that is not
      // shown.
      card.setFocusable(t.visible);
      if (android.os.Build.VERSION.SDK_INT >= 26) {
        // Only the centred card is the default focus target when the system assigns initial focus.
        card.setFocusedByDefault(off == 0);
      }

      // the focused card lifts up slightly
      final float lift = off == 0 ? -cardWidth * 0.02f : 0f;

      // Hidden slots snap into place without animation, shrunk to 0.7 at their target x, so they
      // have a starting pose when they wrap back into view.
      if (!t.visible) {
        card.animate().cancel();
        card.setAlpha(0f);
        card.setVisibility(INVISIBLE);
        card.setTranslationX(t.x);
        card.setScaleX(0.7f);
        card.setScaleY(0.7f);
      } else if (animate && motion) {
        // A card coming from a hidden slot starts 25% farther out and at 90% scale, so it slides
        // in instead of popping.
        boolean fromHidden = card.getVisibility() != VISIBLE;
        card.setVisibility(VISIBLE);
        if (fromHidden) {
          card.setTranslationX(t.x * 1.25f);
          card.setRotationY(t.rotY);
          card.setScaleX(t.scale * 0.9f);
          card.setScaleY(t.scale * 0.9f);
        }
        // A hardware layer is used during the 520 ms animation and dropped at its end, because a
        // held layer would be redrawn whenever the art changes.
        card.setLayerType(LAYER_TYPE_HARDWARE, null);
        card.animate().cancel();
        card.animate()
            .translationX(t.x).translationY(lift).rotationY(t.rotY)
            .scaleX(t.scale).scaleY(t.scale).alpha(t.alpha)
            .setStartDelay(0)
            .setDuration(520)
            .setInterpolator(Motion.EASE_OUT)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator a) {
                card.setLayerType(LAYER_TYPE_NONE, null);
              }
            })
            .start();
      } else {
        // With motion off, or when no animation is requested, every property snaps to the target.
        // Any running animation is cancelled first, so it cannot overwrite the snap.
        card.animate().cancel();
        card.setVisibility(VISIBLE);
        card.setTranslationX(t.x);
        card.setTranslationY(lift);
        card.setRotationY(t.rotY);
        card.setScaleX(t.scale);
        card.setScaleY(t.scale);
        card.setAlpha(t.alpha);
      }
    }

    // The loops follow the focused card, so they are re-targeted after every placement.
    startLoops();

    // This requires focused to be within the bounds of cards.
    if (listener != null) {
      listener.onFocusedChanged(focused, cards.get(focused).section);
    }
  }

  /**
   * Only one card at a time has live loops: its pill pulse and the shared shelf float.
   */
  private void startLoops() {
    // ambient float on the focused card's art (one shared loop)
    if (floater != null) {
      // The old shelf is returned to translation 0. Otherwise the previously focused card's art
      // would freeze wherever the float stopped.
      floater.cancel();
      Object old = floater.getTarget();
      if (old instanceof View) {
        ((View) old).setTranslationY(0f);
      }
      floater = null;
    }
    for (int i = 0; i < cardViews.size(); i++) {
      View pill = findPill(cardViews.get(i));
      if (pill == null) {
        continue;
      }
      // The tag type is guaranteed by findPill, which returns only children whose tag is an
      // ObjectAnimator.
      ObjectAnimator pulse = (ObjectAnimator) pill.getTag();
      if (i == focused) {
        // isStarted avoids restarting a pulse that is already running each time the ring
        // relayouts.
        if (!pulse.isStarted()) {
          pulse.start();
        }
      } else {
        // Cancelling leaves the alpha at whatever value it had reached, so it is reset to fully
        // opaque.
        pulse.cancel();
        pill.setAlpha(1f);
      }
    }

    // The float runs only at FULL motion. Pulses are handled above, because they follow Motion.on
    // instead.
    if (Motion.level(getContext()) != Motion.Level.FULL || cardViews.isEmpty()) {
      return;
    }
    View art = cardViews.get(focused).findViewWithTag("art");
    if (art == null) {
      return;
    }
    // The shelf rises 10 units and returns, taking 2.5 s each way after a 0.6 s delay. This gives
    // the focus move time to settle.
    floater = ObjectAnimator.ofFloat(art, View.TRANSLATION_Y, 0f, -scaleUnitsFloat(10f));
    floater.setDuration(2500);
    floater.setRepeatMode(ValueAnimator.REVERSE);
    floater.setRepeatCount(ValueAnimator.INFINITE);
    floater.setStartDelay(600);
    floater.start();
  }

  /**
   * Searches only the shelf's direct children. Any child whose tag is an animator counts as the
   * pill.
   */
  private static View findPill(FrameLayout card) {
    View shelf = card.findViewWithTag("art");
    if (!(shelf instanceof android.view.ViewGroup)) {
      return null;
    }
    android.view.ViewGroup group = (android.view.ViewGroup) shelf;
    for (int i = 0; i < group.getChildCount(); i++) {
      if (group.getChildAt(i).getTag() instanceof ObjectAnimator) {
        return group.getChildAt(i);
      }
    }
    return null;
  }

  /** Entrance — cards grow and slide out from the centre with a stagger. */
  private void runEntrance() {
    // With motion off, the cards keep the final pose that layoutRing already set.
    if (!Motion.on(getContext()) || cardWidth <= 0) {
      return;
    }
    final boolean rtl = isRtl();
    final int count = cardViews.size();
    for (int i = 0; i < count; i++) {
      final FrameLayout card = cardViews.get(i);
      final int off = LauncherGeometry.wrapOffset(i, focused, count);
      final LauncherGeometry.Transform t = LauncherGeometry.transformFor(off, cardWidth, tall, rtl);
      if (!t.visible) {
        continue; // hidden slots are not animated
      }
      // Each visible card starts transparent, at 55% of its target scale and 40% of its target x,
      // then grows outward. enterDelayMs staggers the start by offset.
      card.setAlpha(0f);
      card.setScaleX(t.scale * 0.55f);
      card.setScaleY(t.scale * 0.55f);
      card.setTranslationX(t.x * 0.4f);
      // A hardware layer is held only for the duration of the animation, as in layoutRing.
      card.setLayerType(LAYER_TYPE_HARDWARE, null);
      card.animate()
          .alpha(t.alpha)
          .translationX(t.x)
          .scaleX(t.scale)
          .scaleY(t.scale)
          .setStartDelay(LauncherGeometry.enterDelayMs(off))
          .setDuration(620)
          .setInterpolator(Motion.EASE_OUT)
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
              card.setLayerType(LAYER_TYPE_NONE, null);
            }
          })
          .start();
    }
  }

  // ── focus / interaction ─────────────────────────────────────────────

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // d-pad left/right browses the ring while focus is inside it
    int key = event.getKeyCode();
    // Keys other than left and right, or any key when focus is outside the ring, go through normal
    // dispatch, so up and down can leave the ring.
    if (key != KeyEvent.KEYCODE_DPAD_LEFT && key != KeyEvent.KEYCODE_DPAD_RIGHT
        || findFocus() == null) {
      return super.dispatchKeyEvent(event);
    }
    // Only ACTION_DOWN moves the ring, so a held key steps once per repeat. UP is still consumed
    // below.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // Left-to-right: RIGHT gives +1 and LEFT gives -1. Right-to-left swaps the two keys.
      boolean towardsStart = isRtl() ? key == KeyEvent.KEYCODE_DPAD_LEFT : key == KeyEvent.KEYCODE_DPAD_RIGHT;
      move(towardsStart ? 1 : -1);
    }
    // Consuming both actions stops the framework's own focus search from moving focus sideways out
    // of the ring.
    return true;
  }

  /** Moves focus to the centred card. */
  public void focusCentre() {
    if (!cardViews.isEmpty()) {
      cardViews.get(focused).requestFocus();
    }
  }

  /**
   * Clicking the centred card opens its section; clicking any other card only rotates it to the
   * centre.
   */
  private void handleCardClick(int index, View view) {
    if (index == focused) {
      if (listener != null) {
        listener.onOpen(cards.get(index).section);
      }
    } else {
      // a side card is brought to the centre first
      setFocusedIndex(index, true);
    }
  }

  /** Rotates the ring by the given step and focuses the new centre card. */
  public void move(int step) {
    // nextIndex wraps the index around the card count, and the ring then animates to the new
    // centre.
    if (cardViews.isEmpty()) {
      return;
    }
    focused = LauncherGeometry.nextIndex(focused, cardViews.size(), step);
    layoutRing(true);
    // Focus follows the centre card when the ring already held focus, or in non-touch (d-pad)
    // mode, so touch users do not get a focus highlight.
    if (findFocus() != null || !isInTouchMode()) {
      cardViews.get(focused).requestFocus();
    }
  }

  public void setFocusedIndex(int index) {
    setFocusedIndex(index, true);
  }

  public void setFocusedIndex(int index, boolean animate) {
    if (cardViews.isEmpty()) {
      return;
    }
    // A true modulo that also accepts negative input: index -1 with 5 cards gives ((-1 % 5) + 5) %
    // 5 = 4.
    focused = ((index % cardViews.size()) + cardViews.size()) % cardViews.size();
    layoutRing(animate);
    if (findFocus() != null) {
      cardViews.get(focused).requestFocus();
    }
  }

  public void requestInitialFocus() {
    // Focus is requested only outside touch mode, so touch users do not get a focus highlight.
    if (!cardViews.isEmpty() && !isInTouchMode()) {
      cardViews.get(focused).requestFocus();
    }
  }

  public int focusedIndex() {
    return focused;
  }

  public void playEntrance() {
    // Until the first real build the cards are sized 1 px and hidden, so the entrance is deferred
    // to relayoutCardViews.
    if (!built) {
      entranceWanted = true; // run once the cards are built at their real size
      return;
    }
    runEntrance();
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  // ── layout ──────────────────────────────────────────────────────────

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The density converts between pixels and the dp values that LauncherGeometry works in.
    super.onSizeChanged(w, h, oldw, oldh);
    float density = getResources().getDisplayMetrics().density;
    // orientation comes from the window rather than this view's own frame
    android.view.View root = getRootView();
    // Before the root view has been laid out its size is 0, so this view's own size is used
    // instead.
    int rootW = root.getWidth() > 0 ? root.getWidth() : w;
    int rootH = root.getHeight() > 0 ? root.getHeight() : h;
    tall = LauncherGeometry.isTall(rootW, rootH);
    LauncherGeometry.CardSize size =
        LauncherGeometry.cardSize(w / density, h / density, tall);
    // The size comes back in dp. For example, 450 dp at density 2 gives cardWidth 900 px.
    cardWidth = size.w * density;
    cardHeight = size.h * density;

    // A zero size skips the rebuild, leaving built false and any entrance still pending.
    if (cardWidth <= 0) {
      return;
    }
    // relayout outside the current layout pass
    post(this::relayoutCardViews);
  }

  @Override
  public void onDetachedFromWindow() {
    // The infinite floater and pulses are cancelled here, so they do not keep running after the
    // view leaves the window.
    if (floater != null) {
      floater.cancel();
    }
    for (FrameLayout card : cardViews) {
      View pill = findPill(card);
      if (pill != null) {
        ((ObjectAnimator) pill.getTag()).cancel();
      }
    }
    super.onDetachedFromWindow();
  }

  /**
   * The detector also sees the down event, but that event is never intercepted, so card clicks
   * still work. Once a fling is detected, the rest of the gesture is taken from the children.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // only claim detected gestures, never the initial down
    return gestures.onTouchEvent(ev) && ev.getActionMasked() != MotionEvent.ACTION_DOWN;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // The detector is fed every event, and returning true keeps the stream coming to it.
    gestures.onTouchEvent(event);
    return true;
  }

  // ── helpers ─────────────────────────────────────────────────────────

  /** Units at a 500-wide reference, scaled to the card's real width. */
  private int scaleUnits(float units) {
    // Converts 500-wide reference units to pixels, rounding to the nearest pixel. For example, 34
    // units at cardWidth 640 gives round(43.52), which is 44.
    return Math.round(units * cardWidth / 500f);
  }

  private float scaleUnitsFloat(float units) {
    // The same conversion without rounding, used for radii, pivots, text sizes and translations.
    return units * cardWidth / 500f;
  }

  /**
   * Translucent glow colours per section, fading into the plate. Sections not listed fall back to
   * the last colour.
   */
  private static int tint(Models.Section section) {
    switch (section) {
      case LIVE:
        return Color.argb(72, 255, 90, 95);
      case MOVIES:
        return Color.argb(66, 255, 178, 36);
      case SERIES:
        return Color.argb(72, 90, 150, 255);
      case MATCHES:
        return Color.argb(66, 60, 200, 140);
      case GUIDE:
        return Color.argb(66, 170, 120, 255);
      default:
        return Color.argb(56, 255, 178, 36);
    }
  }
}
