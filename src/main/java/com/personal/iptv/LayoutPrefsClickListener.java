/*
 * Handles the rename and delete buttons for a LayoutPrefs group by sending the captured activity,
 * group and actions to the matching LayoutPrefsDialog handler.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;

public final class LayoutPrefsClickListener implements View.OnClickListener {
    public final int kind;
    public final Activity activity;
    public final LayoutPrefs.Group group;
    public final Runnable[] actions;

    public LayoutPrefsClickListener(Activity activity, LayoutPrefs.Group group, Runnable[] actions, int kind) {
        this.kind = kind;
        this.activity = activity; this.group = group; this.actions = actions;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            // Case order does not matter in a switch: kind 0 renames, and every other value
            // deletes, even though default is written first.
            default: LayoutPrefsDialog.onDeleteClicked(activity, group, actions, v); break;
            case 0: LayoutPrefsDialog.onRenameClicked(activity, group, actions, v); break;
        }
    }
}
