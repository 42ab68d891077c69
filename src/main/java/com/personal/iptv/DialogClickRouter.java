/*
 * Dialog button listener for any Activity that forwards the dialog and the button index to a
 * static handler in another class.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;

public final class DialogClickRouter implements DialogInterface.OnClickListener {
    public final int selector;
    public final Activity activity;

    public DialogClickRouter(Activity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Selector 4, used by the WhatsNew Skip button, and any value not listed both end in
        // WhatsNew.onSkip, so an unknown selector would mark the tour seen without any error.
        // Selector 0 (the error log's clear button) was dropped: nothing builds it, AppDialogs
        // holds it as a lambda.
        switch (selector) {
            case 1: ExternalPlayer.openVlcStore(activity, dialog, which); break;
            case 2: PushNotifications.onPermissionDialogConfirmed(activity, dialog, which); break;
            case 3: UpdateInstaller.openInstallSettings(activity, dialog, which); break;
            default: WhatsNew.onSkip(activity, dialog, which); break;
        }
    }
}
