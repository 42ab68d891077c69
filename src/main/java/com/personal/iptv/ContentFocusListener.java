/*
 * Applies focus styling to adapter views: kind 0 calls ContentAdapter.applyRowFocus and any other
 * kind calls applyPosterFocus. Each is given the constructor's focused flag, the view and its new
 * focus state.
 */
package com.personal.iptv;

import android.view.View;

public final class ContentFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final boolean focused;

    public ContentFocusListener(int kind, boolean focused) {
        this.kind = kind;
        this.focused = focused;
    }

    @Override public final void onFocusChange(View v, boolean hasFocus) {
        switch (kind) {
            case 0: ContentAdapter.applyRowFocus(focused, v, hasFocus); break;
            default: ContentAdapter.applyPosterFocus(focused, v, hasFocus); break;
        }
    }
}
