/*
 * Global focus listener that hands the old and new focused views to a static dispatcher, together
 * with an array of helpers.
 */
package com.personal.iptv;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusHighlightListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int selector;
    public final Object[] arrays;

    public FocusHighlightListener(int selector, Object[] arrays) {
        this.selector = selector;
        this.arrays = arrays;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // The cast checks the array's runtime type, so for selector 0 the array must be created as
        // AmbientTint[] and otherwise as FocusHighlight[]. A plain Object[] throws even if its
        // elements would fit.
        switch (selector) {
            case 0: AmbientTint.notifyFocusChanged((AmbientTint[]) arrays, oldFocus, newFocus); break;
            default: FocusHighlight.dispatchFocus((FocusHighlight[]) arrays, oldFocus, newFocus); break;
        }
    }
}
