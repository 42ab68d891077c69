/*
 * Switches between two tabs of the layout preferences dialog: kind 0 calls showCategoriesTab and
 * any other kind calls showGroupsTab. Both receive the same two panes, two tab buttons, the accent
 * and text colours and the clicked view.
 */
package com.personal.iptv;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public final class LayoutPrefsButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final LinearLayout catPane;
    public final LinearLayout groupsPane;
    public final Button tabCats;
    /**
     * accentColor and fgColor are final and passed unchanged on every click, so a new listener must
     * be attached if either value has to change.
     */
    public final int accentColor;
    public final int fgColor;
    public final Button tabGroups;

    public LayoutPrefsButtonClickListener(LinearLayout catPane, LinearLayout groupsPane, Button tabCats, int accentColor, int fgColor, Button tabGroups, int kind) {
        this.kind = kind;
        this.catPane = catPane; this.groupsPane = groupsPane; this.tabCats = tabCats; this.accentColor = accentColor; this.fgColor = fgColor; this.tabGroups = tabGroups;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: LayoutPrefsDialog.showCategoriesTab(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, v); break;
            default: LayoutPrefsDialog.showGroupsTab(catPane, groupsPane, tabCats, accentColor, fgColor, tabGroups, v); break;
        }
    }
}
