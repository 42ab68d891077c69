/*
 * Forwards a check-box toggle to LayoutPrefsDialog.onHiddenToggled, together with the six values
 * captured when the listener was built, so every toggle reaches the dialog's handler with the same
 * hidden list, key, activity, prefsKey, rerender and container.
 */
package com.personal.iptv;

import android.app.Activity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

public final class LayoutPrefsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final List hidden;
    public final String key;
    public final Activity activity;
    public final String prefsKey;
    public final Runnable[] rerender;
    public final LinearLayout container;

    public LayoutPrefsCheckListener(List hidden, String key, Activity activity, String prefsKey, Runnable[] rerender, LinearLayout container) {
        // The fields hold references, not snapshots, so changes made elsewhere to hidden or
        // rerender are seen on the next toggle.
        this.hidden = hidden; this.key = key; this.activity = activity; this.prefsKey = prefsKey; this.rerender = rerender; this.container = container;
    }

    @Override public final void onCheckedChanged(CompoundButton button, boolean checked) {
        LayoutPrefsDialog.onHiddenToggled(hidden, key, activity, prefsKey, rerender, container, button, checked);
    }
}
