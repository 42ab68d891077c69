/*
 * Forwards check-box changes on the settings screen to static SettingsActivity handlers, with kind
 * choosing which setting the new state belongs to. Kinds 0 to 3 treat the stored object as
 * AppSettings, and every other kind treats it as PrayerSettings.
 */
package com.personal.iptv;

import android.widget.CompoundButton;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    /**
     * Typed as Object so that one class serves both settings types. The cast in onCheckedChanged
     * throws ClassCastException if kind and object don't agree.
     */
    public final Object settings;

    public SettingsCheckListener(Object settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override public final void onCheckedChanged(CompoundButton box, boolean checked) {
        switch (kind) {
            case 0: SettingsActivity.onPipChanged((AppSettings) settings, box, checked); break;
            case 1: SettingsActivity.resumePlaybackChanged((AppSettings) settings, box, checked); break;
            case 2: SettingsActivity.autoRetryChanged((AppSettings) settings, box, checked); break;
            case 3: SettingsActivity.showRatingsChanged((AppSettings) settings, box, checked); break;
            default: SettingsActivity.onPrayerSettingChanged((PrayerSettings) settings, box, checked); break;
        }
    }
}
