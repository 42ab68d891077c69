/*
 * Routes a dialog dismissal by kind to a static handler, passing along the stored target and the
 * dismissed dialog.
 */
package com.personal.iptv;

import android.content.DialogInterface;

/** Dismiss listener that routes to one of several dialogs, chosen by kind. */
public final class DismissDispatcher implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface d) {
        switch (kind) {
            // Only kind 1 is constructed (LayoutPrefsDialog); the others dismiss through lambdas.
            case 1: LayoutPrefsDialog.onDialogDismissed((Runnable) target, d); break;
            default: break;
        }
    }
}
