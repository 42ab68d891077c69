/*
 * Sends each animation frame from a ValueAnimator to one of three static handlers, and the mode
 * chosen at construction decides which one.
 */
package com.personal.iptv;

import android.animation.ValueAnimator;
import android.view.View;

/** MotionUpdateListener — routes animator frames to the shimmer, pulse-scale or ambient-tint handler. */
public final class MotionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Object target;
    public MotionUpdateListener(Object target, int mode) { this.mode = mode; this.target = target; }

    /**
     * Modes 0 and 1 need a View as the target. Any other value sends the frame to AmbientTint,
     * which needs an AmbientTint target, or the cast throws.
     */
    private static final int SHIMMER_FRAME = 0, PULSE_SCALE = 1;

    @Override public final void onAnimationUpdate(ValueAnimator a) {
        switch (mode) {
            case SHIMMER_FRAME: Motion.applyShimmerFrame((View) target, a); break;
            case PULSE_SCALE: DetailsActivity.applyPulseScale((View) target, a); break;
            default: AmbientTint.applyAnimatedColor((AmbientTint) target, a); break;
        }
    }
}
