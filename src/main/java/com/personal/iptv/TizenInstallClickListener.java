/*
 * Routes button clicks on TizenInstallActivity to its static handlers, passing the activity and
 * the clicked view along.
 */
package com.personal.iptv;

import android.view.View;

/** Click listener for TizenInstallActivity: action 0 back, any other share. */
public final class TizenInstallClickListener implements View.OnClickListener {
    public final TizenInstallActivity activity;
    public final int action;

    public TizenInstallClickListener(TizenInstallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 means back, and every other action value, not just 1, triggers share.
        switch (action) {
            case 0: TizenInstallActivity.onBackClicked(activity, view); break;
            default: TizenInstallActivity.onShareClicked(activity, view); break;
        }
    }
}
