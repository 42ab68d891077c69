/*
 * Global focus listener that hands the old and new focused views to a static dispatcher, together
 * with a one-element holder array.
 */
package com.personal.iptv;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusHighlightListener implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final int selector;
    public final Object[] holder;

    public FocusHighlightListener(int selector, Object[] holder) {
        this.selector = selector;
        this.holder = holder;
    }

    @Override
    public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
        // The cast checks the array's runtime type, so for selector 0 the array must be created as
        // AmbientTint[] and otherwise as FocusHighlight[]. A plain Object[] throws even if its
        // elements would fit.
        switch (selector) {
            case 0: AmbientTint.notifyFocusChanged((AmbientTint[]) holder, oldFocus, newFocus); break;
            default: FocusHighlight.dispatchFocus((FocusHighlight[]) holder, oldFocus, newFocus); break;
        }
    }
}
