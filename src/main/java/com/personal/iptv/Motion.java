/*
 * Gives views their focus, reveal and loading animations, scaled down or switched off by one
 * Level. level works that Level out once and caches it until setPref clears it. It reads the
 * stored preference through pref, the system animator scale and device traits, then defers to the
 * pure resolve, so the decision itself needs no Context. Every helper asks level or on before
 * animating and otherwise sets final values at once, so callers need not check the tier.
 * Animations run through each view's ViewPropertyAnimator, and most cancel the previous one first.
 */
package com.personal.iptv;

import android.animation.ValueAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

/** Centralised motion — lift, page reveal, focus magnifier — with a device tier the
 *  whole app follows. "auto" (the default) resolves to "full", or to "lite" on
 *  leanback boxes / low-RAM devices, and the system animator-scale OFF state always
 *  wins (reduce-motion inheritance). */
final class Motion {
    private Motion() {}

    /** Animation tier. */
    public enum Level { FULL, LITE, OFF }

    /**
     * Accepted stored values for the "fx" key; pref maps anything else to "auto".
     */
    static final String[] PREFS = { "auto", "full", "lite", "off" };

    static final long FOCUS_MS = 180;
    static final long FADE_MS = 260;
    static final float FOCUS_SCALE = 1.07f;
    /** When set, the lifted card drawable leaves out its accent stroke. */
    static boolean highlightActive;

    /**
     * Computed on the first level call and reused after that; only setPref resets it to null.
     */
    private static Level cached;

    public static Level level(Context context) {
        if (cached != null) return cached;
        Context ctx = context.getApplicationContext();
        // Defaults to 1 when the global setting is absent; 0 means the system has animations
        // turned off.
        float scale = Settings.Global.getFloat(ctx.getContentResolver(),
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // On API 26 and later the framework's own animator flag can also force 0, even when the
        // setting reads non-zero.
        if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) scale = 0f;
        boolean leanback = ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // A low-RAM flag or a per-app heap class of 128 MB or less marks the device as cheap; a
        // null service leaves it false.
        boolean cheap = manager != null
            && (manager.isLowRamDevice() || manager.getMemoryClass() <= 128);
        cached = resolve(pref(ctx), scale, leanback, cheap);
        return cached;
    }

    public static boolean on(Context context) { return level(context) != Level.OFF; }

    /** The card drawable: dark card + hairline, or its lifted twin (brighter surface,
     *  3dp accent stroke unless {@link #highlightActive}). */
    public static GradientDrawable card(Context context, boolean lifted) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable drawable = new GradientDrawable();
        // Radius and stroke widths are dp scaled by density, and the int cast truncates: density
        // 1.5 gives a 1 px hairline and a 4 px lifted stroke.
        drawable.setCornerRadius(16 * density);
        if (!lifted) {
            drawable.setColor(Color.rgb(23, 31, 38));
            drawable.setStroke((int) density, Color.rgb(42, 55, 64));
        } else {
            drawable.setColor(Color.rgb(24, 46, 52));
            if (!highlightActive) drawable.setStroke((int) (density * 3), Brand.accentArgb(context));
        }
        return drawable;
    }

    /** Page-enter reveal: rise + brighten, staggered by delay. */
    public static void enter(View view, long delay) {
        // With motion off, the view's current alpha and translation are left as they are.
        if (!on(view.getContext())) return;
        view.setAlpha(0f);
        // The view starts 12 dp low and transparent, then rises over 420 ms after the given delay.
        view.setTranslationY(12 * view.getResources().getDisplayMetrics().density);
        view.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(420)
            .setInterpolator(EASE_OUT).start();
    }

    /** Flip open: rotateY 0→90° with perspective, then reset rotation and invoke the
     *  handler at the flip's end. Full tier only; otherwise the handler runs at once. */
    public static void flipOpen(View view, Runnable onMidpoint) {
        if (view == null || level(view.getContext()) != Level.FULL) {
            if (onMidpoint != null) onMidpoint.run();
            return;
        }
        // A flip already running is cancelled and its handler does not run, so only the latest
        // call's handler fires.
        view.animate().cancel();
        // A large camera distance keeps the 90° rotation from distorting or clipping under
        // perspective.
        view.setCameraDistance(8000 * view.getResources().getDisplayMetrics().density);
        view.animate().rotationY(90f).setDuration(220).setInterpolator(EASE_OUT)
            .withEndAction(() -> {
                // Rotation returns to 0 before the handler runs, so the view is not left edge-on.
                view.setRotationY(0f);
                if (onMidpoint != null) onMidpoint.run();
            }).start();
    }

    /** Focus lift: scale + a touch of raise.
     *  Full = scale 1.07 + 10dp; lite = scale 1.07 only;
     *  off = instant scale 1.03, no animation. */
    public static void focus(View view, boolean on) {
        Level level = level(view.getContext());
        // On gaining focus the scale is 1.07 on FULL and LITE and 1.03 on OFF; on losing focus it
        // always returns to 1.
        float scale = on ? (level == Level.OFF ? 1.03f : FOCUS_SCALE) : 1f;
        float lift = on && level == Level.FULL
            ? 10 * view.getResources().getDisplayMetrics().density : 0f;
        view.animate().cancel();
        // OFF sets final values at once, after the cancel, so a running animation cannot override
        // them.
        if (level == Level.OFF) {
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTranslationZ(lift);
            return;
        }
        view.animate().scaleX(scale).scaleY(scale).translationZ(lift)
            .setDuration(FOCUS_MS).setInterpolator(EASE_OUT).start();
    }

    /** Ken Burns drift (slow 20 s zoom): one long view-property animation, not a repeating
     *  animator. Full tier only. */
    public static void kenBurns(View view) {
        if (level(view.getContext()) != Level.FULL) return;
        // Pivot X sits at 30% of the width, or 0 before layout when the width is still 0, and
        // pivot Y is left as is. The scale stays at 1.08 after the 20 s run.
        view.setPivotX(view.getWidth() > 0 ? view.getWidth() * 0.3f : 0f);
        view.animate().scaleX(1.08f).scaleY(1.08f).setDuration(20000)
            .setInterpolator(new DecelerateInterpolator()).start();
    }

    /** D-pad focus tick — gated on {@link AppSettings#hapticsEnabled} and absent on
     *  leanback TVs. */
    public static void haptic(View view) {
        if (view == null || !on(view.getContext())) return;
        // The leanback check comes before the settings read, and an exception while reading the
        // setting counts as disabled.
        if (view.getContext().getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_LEANBACK)) return;
        try { if (!AppSettings.hapticsEnabled(view.getContext())) return; }
        catch (Throwable ignored) { return; }
        view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
    }

    /** A brief dip-to-full alpha on a cover as it gains focus. Full tier only. */
    public static void sheen(View view) {
        if (view == null || level(view.getContext()) != Level.FULL) return;
        view.animate().cancel();
        // The alpha jumps to 0.85 and eases back to 1 over 220 ms.
        view.setAlpha(0.85f);
        view.animate().alpha(1f).setDuration(220).setInterpolator(EASE_OUT).start();
    }

    /** Content reveal: fade + small rise. `show` fades in, otherwise fades out and
     *  hides. Cancels the previous animation. OFF → instant set. */
    public static void reveal(View view, boolean show, float riseDp) {
        // Cancelling first stops a half-finished fade-out before its end action hides the view. A
        // show during a hide therefore continues from the current alpha while the view stays
        // visible.
        view.animate().cancel();
        if (!on(view.getContext())) {
            view.setAlpha(1f);
            view.setTranslationY(0f);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        float rise = riseDp * view.getResources().getDisplayMetrics().density;
        if (show) {
            // Only a hidden view is reset to transparent and lowered; an already visible one
            // animates from wherever it is.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setTranslationY(rise);
                view.setVisibility(View.VISIBLE);
            }
            // withEndAction(null) keeps this animation free of any end action.
            view.animate().alpha(1f).translationY(0f).setDuration(FADE_MS)
                .setInterpolator(EASE_OUT).withEndAction(null).start();
        } else if (view.getVisibility() == View.VISIBLE) {
            // A view that is not visible is left alone. When the fade ends normally, the view is
            // hidden and its alpha and offset are reset to 1 and 0.
            view.animate().alpha(0f).translationY(rise).setDuration(FADE_MS)
                .setInterpolator(EASE_OUT).withEndAction(() -> {
                    view.setVisibility(View.GONE);
                    view.setAlpha(1f);
                    view.setTranslationY(0f);
                }).start();
        }
    }

    /** Loading shimmer: a slow alpha pulse (0.35↔0.85) while content loads, only when
     *  {@link #on}. Call {@link #stopShimmer} once the content arrives. */
    public static void shimmer(View view) {
        if (view == null) return;
        // Any earlier pulse on the same view is stopped first, so repeated calls never stack
        // animators.
        stopShimmer(view);
        if (!on(view.getContext())) { view.setAlpha(1f); return; }
        ValueAnimator pulse = ValueAnimator.ofFloat(0.35f, 0.85f);
        pulse.setDuration(900);
        // REVERSE with INFINITE swings the alpha from 0.35 to 0.85 and back, 900 ms each way,
        // until cancelled.
        pulse.setRepeatMode(ValueAnimator.REVERSE);
        pulse.setRepeatCount(ValueAnimator.INFINITE);
        pulse.addUpdateListener(animation -> view.setAlpha((Float) animation.getAnimatedValue()));
        // The animator is kept in the view's tag, replacing any tag the view already had, and
        // stopShimmer finds it there.
        view.setTag(pulse);
        pulse.start();
    }

    public static void stopShimmer(View view) {
        if (view == null) return;
        Object tag = view.getTag();
        // The tag is cleared and alpha set to 1 whether or not a pulse was found.
        if (tag instanceof ValueAnimator) ((ValueAnimator) tag).cancel();
        view.setTag(null);
        view.setAlpha(1f);
    }

    /** Focus lift for a button: a small translation-Z raise; the coordinates are unused.
     *  Full tier only. */
    public static void tilt(View view, float x, float y) {
        if (view == null || level(view.getContext()) != Level.FULL) return;
        float density = view.getResources().getDisplayMetrics().density;
        view.animate().cancel();
        // Raises the view by 2 dp over 80 ms, and the raise stays until another animation changes
        // translationZ.
        view.animate().translationZ(2f * density).setDuration(80).setInterpolator(EASE_OUT).start();
    }

    /**
     * Cubic Bézier with control points (0.22, 1) and (0.36, 1): a fast start and a long, gentle
     * settle.
     */
    static final Interpolator EASE_OUT = new PathInterpolator(
        0.22f, 1f, 0.36f, 1f);

    public static String pref(Context context) {
        String value = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .getString("fx", "auto");
        // Unknown or corrupted stored values fall back to "auto".
        for (String option : PREFS) if (option.equals(value)) return value;
        return "auto";
    }

    public static void setPref(Context context, String value) {
        // The value is stored unchecked; pref filters it on read.
        context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            .edit().putString("fx", value).apply();
        // Clearing the cache makes the next level call re-read the preference and the device
        // state.
        cached = null;
    }

    /** Pure resolution from the preference, the system animator scale and device traits. */
    public static Level resolve(String pref, float systemScale, boolean leanback, boolean cheap) {
        // ("off", 1, false, false) gives OFF, and ("full", 0, …) also gives OFF because a zero
        // system scale overrides an explicit tier. ("auto", 1, true, false) gives LITE and
        // ("auto", 1, false, false) gives FULL. Unknown preferences behave like "auto".
        if ("off".equals(pref)) return Level.OFF;
        if ("full".equals(pref)) return systemScale == 0f ? Level.OFF : Level.FULL;
        if ("lite".equals(pref)) return systemScale == 0f ? Level.OFF : Level.LITE;
        if (systemScale == 0f) return Level.OFF;
        return leanback || cheap ? Level.LITE : Level.FULL;
    }
}
