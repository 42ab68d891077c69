/*
 * Switches between two tabs of the layout preferences dialog: kind 0 calls showCategoriesTab and
 * any other kind calls showGroupsTab. Both receive the same two layouts, two buttons, index, count
 * and the clicked view.
 */
package com.personal.iptv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class LayoutPrefsButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout first;
    public final LinearLayout second;
    public final Button button;
    /**
     * index and count are final and passed unchanged on every click, so a new listener must be
     * attached if either value has to change.
     */
    public final int index;
    public final int count;
    public final Button otherButton;

    public LayoutPrefsButtonClickListener(LinearLayout first, LinearLayout second, Button button, int index, int count, Button otherButton, int kind) {
        this.kind = kind;
        this.first = first; this.second = second; this.button = button; this.index = index; this.count = count; this.otherButton = otherButton;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: LayoutPrefsDialog.showCategoriesTab(first, second, button, index, count, otherButton, v); break;
            default: LayoutPrefsDialog.showGroupsTab(first, second, button, index, count, otherButton, v); break;
        }
    }
}
