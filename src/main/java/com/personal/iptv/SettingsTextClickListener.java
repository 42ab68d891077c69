/*
 * Sends a click to SettingsActivity along with a captured text value: kind 0 passes it to
 * onThemeClicked and any other kind to onBrandClicked, so one class serves both kinds of option.
 */
package com.personal.iptv;

import android.view.View;

public final class SettingsTextClickListener implements View.OnClickListener {

    public final int kind;
    public final SettingsActivity activity;
    public final String text;

    public SettingsTextClickListener(SettingsActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SettingsActivity.onThemeClicked(activity, text, v); break;
            default: SettingsActivity.onBrandClicked(activity, text, v); break;
        }
    }
}
