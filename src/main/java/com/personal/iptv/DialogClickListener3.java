/*
 * One click listener for dialogs, picking its target by kind. Kind 0 forwards to UpdateInstaller,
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
            // The phone-remote stop branch was dropped: nothing builds it, SettingsActivity holds
            // it as a lambda.
            default:
        }
    }
}
