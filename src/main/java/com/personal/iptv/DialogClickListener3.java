/*
 * One click listener serves two dialogs and picks its target by kind. Kind 0 forwards to
 * UpdateInstaller; any other value forwards to the SettingsActivity phone-remote stop handler,
 * passing dialog and which through unchanged.
 */
package com.personal.iptv;

import android.content.DialogInterface;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogClickListener3(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                UpdateInstaller.onDialogClick(dialog, which);
                return;
            default:
                SettingsActivity.onPhoneRemoteStopClicked(dialog, which);
        }
    }
}
