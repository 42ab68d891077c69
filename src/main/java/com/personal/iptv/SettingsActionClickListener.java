/*
 * Routes clicks on the settings screen's action buttons to static SettingsActivity handlers and
 * passes along the activity and the clicked view. The handler is chosen by an integer fixed at
 * construction, so one listener class serves every button.
 */
package com.personal.iptv;

import android.view.View;

// Keeps a lambda plus its captured SettingsActivity in one class.
public final class SettingsActionClickListener implements View.OnClickListener {

    /**
     * Selector for onClick: values 0 to 11 each map to one handler. Any other value, including a
     * negative one, falls to the default and calls onBackClicked.
     */
    public final int kind;
    public final SettingsActivity activity;

    public SettingsActionClickListener(SettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: SettingsActivity.showDeleteProfileDialog(activity, v); break;
            case 1: SettingsActivity.onClearCacheClicked(activity, v); break;
            case 2: SettingsActivity.onErrorLogClicked(activity, v); break;
            case 3: SettingsActivity.showOssLicenses(activity, v); break;
            case 4: SettingsActivity.onTizenInstallClicked(activity, v); break;
            case 5: SettingsActivity.onWebosInstallClicked(activity, v); break;
            case 6: SettingsActivity.onCheckUpdateClicked(activity, v); break;
            case 7: SettingsActivity.showLicence(activity, v); break;
            case 8: SettingsActivity.onWatchHistoryClicked(activity, v); break;
            case 9: SettingsActivity.showAboutDialog(activity, v); break;
            case 10: SettingsActivity.onClearProgressClicked(activity, v); break;
            case 11: SettingsActivity.onPhoneRemoteClicked(activity, v); break;
            default: SettingsActivity.onBackClicked(activity, v); break;
        }
    }
}
