/*
 * Forwards a check-box toggle to LayoutPrefsDialog.onHiddenToggled, together with the six values
 * captured when the listener was built, so every toggle reaches the dialog's handler with the same
 * list, key, activity, label, actions and container.
 */
package com.personal.iptv;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

public final class LayoutPrefsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final List items;
    public final String key;
    public final Activity activity;
    public final String label;
    public final Runnable[] actions;
    public final LinearLayout container;

    public LayoutPrefsCheckListener(List items, String key, Activity activity, String label, Runnable[] actions, LinearLayout container) {
        // The fields hold references, not snapshots, so changes made elsewhere to items or actions
        // are seen on the next toggle.
        this.items = items; this.key = key; this.activity = activity; this.label = label; this.actions = actions; this.container = container;
    }

    @Override public final void onCheckedChanged(CompoundButton button, boolean checked) {
        LayoutPrefsDialog.onHiddenToggled(items, key, activity, label, actions, container, button, checked);
    }
}
