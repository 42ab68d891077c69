/*
 * Forwards radio-group selection changes to SettingsActivity, choosing the handler by kind and
 * passing the activity, the stored state, the group and the newly checked id.
 */
package com.personal.iptv;

import android.widget.RadioGroup;

// Carries an int[] or AppSettings plus the owning SettingsActivity.
public final class SettingsRadioListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Kinds 0 and 1 cast state to int[] for the UI-scale and motion handlers. Any other kind casts
     * it to AppSettings for onMergeChecked.
     */
    public final int kind;
    public final SettingsActivity activity;
    public final Object state;

    public SettingsRadioListener(SettingsActivity activity, Object state, int kind) {
        this.kind = kind;
        this.activity = activity; this.state = state;
    }

    @Override public final void onCheckedChanged(RadioGroup group, int id) {
        switch (kind) {
            case 0: SettingsActivity.onUiScaleChecked(activity, (int[]) state, group, id); break;
            case 1: SettingsActivity.onMotionChecked(activity, (int[]) state, group, id); break;
            default: SettingsActivity.onMergeChecked(activity, (AppSettings) state, group, id); break;
        }
    }
}
