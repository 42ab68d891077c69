/*
 * Sends each animation frame from a ValueAnimator to one of three static handlers, and the mode
 * chosen at construction decides which one.
 */
package com.personal.iptv;

import android.animation.ValueAnimator;

/** MotionUpdateListener — routes animator frames to the shimmer, pulse-scale or ambient-tint handler. */
public final class MotionUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final int mode;
    public final Object target;
    public MotionUpdateListener(Object target, int mode) { this.mode = mode; this.target = target; }

    /**
     * Only AmbientTint builds this listener (mode 2); the shimmer and pulse modes run as lambdas
     * in Motion and DetailsActivity. The target must be an AmbientTint, or the cast throws.
     */

    @Override public final void onAnimationUpdate(ValueAnimator a) {
        switch (mode) {
            default: AmbientTint.applyAnimatedColor((AmbientTint) target, a); break;
        }
    }
}
