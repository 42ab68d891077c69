/*
 * Routes one shared focus-listener class to two handlers, chosen by an int mode.
 */
package com.personal.iptv;

import android.view.View;

/** Focus listener shared by two callers: mode 0 forwards to a
    {@link MultiScreenActivity.Slot}, any other mode to {@link HomeActivity}. */
public final class FocusRouter implements View.OnFocusChangeListener {
    public final int mode;
    public final Object target;

    public FocusRouter(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    /**
     * target must be a Slot when mode is 0 and a HomeActivity otherwise; any other type throws
     * ClassCastException on the first focus change.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        switch (mode) {
            case 0: MultiScreenActivity.Slot.onRootFocusChanged((MultiScreenActivity.Slot) target, v, hasFocus);  return;
            default: HomeActivity.onSearchFocusChanged((HomeActivity) target, v, hasFocus);   return;
        }
    }

}
