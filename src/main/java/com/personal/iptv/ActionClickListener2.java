/*
 * Stores the arguments of either constructor in shared fields, records which constructor was used
 * in kind, and on click casts the fields back for LayoutPrefsDialog.moveCategory (kind 1). What each field holds depends on kind: for kind 0, label holds
 * the id, title the label, context a FavoriteStore and options a String[]; for kind 1, context is
 * an Activity and options a LinearLayout.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Click listener shared by FavoriteOrderDialog (kind 0) and LayoutPrefsDialog (kind 1). */
public final class ActionClickListener2 implements View.OnClickListener {
    public final int kind, index;
    public final java.util.List items;
    public final Object context, options;
    public final String label, title;
    public final Runnable[] actions;

    public ActionClickListener2(java.util.List order, String key, int dir,
                        Activity act, String prefsKey, Runnable[] rerender, LinearLayout list) {
        // Kind 1 is the LayoutPrefsDialog constructor.
        kind = 1;
        this.items = order; this.label = key; this.index = dir;
        this.context = act; this.title = prefsKey; this.actions = rerender;
        this.options = list;
    }

    public ActionClickListener2(java.util.List section, int position, String id, FavoriteStore store,
                        String[] items, String label, Runnable[] actions) {
        // Kind 0 is the FavoriteOrderDialog constructor; its arguments land in fields whose names
        // do not match them.
        kind = 0;
        this.items = section; this.index = position; this.label = id;
        this.context = store; this.options = items; this.title = label;
        this.actions = actions;
    }

    @Override
    public final void onClick(View v) {
        // Any kind other than 0 goes to LayoutPrefsDialog, matching the two constructors.
        switch (kind) {
            // Kind 0 is never constructed: FavoriteOrderDialog moves rows through its own lambdas.
            case 0:
                break;
            default:
                LayoutPrefsDialog.moveCategory(items, label, index, (Activity) context, title,
                        actions, (LinearLayout) options, v);
                break;
        }
    }
}
