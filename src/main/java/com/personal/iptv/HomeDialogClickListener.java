/*
 * Dialog button listener for HomeActivity that forwards the dialog and the pressed button index to
 * a static handler.
 */
package com.personal.iptv;

import android.content.DialogInterface;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final HomeActivity activity;

    public HomeDialogClickListener(HomeActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Selector 0 goes to clearFilterDialog; every other value goes to onLockConfirmed.
        switch (selector) {
            case 0: HomeActivity.clearFilterDialog(activity, dialog, which); break;
            default: HomeActivity.onLockConfirmed(activity, dialog, which); break;
        }
    }
}
