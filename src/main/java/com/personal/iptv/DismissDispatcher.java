/*
 * Routes a dialog dismissal by kind to one of three static handlers, passing along the stored
 * target and the dismissed dialog.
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
        // Kinds 0 and 1 require the target to be a Runnable, and every other kind requires a
        // CastSheet; the cast happens at dismiss time.
        switch (kind) {
            case 0: FavoriteOrderDialog.runOnDismiss((Runnable) target, d); break;
            case 1: LayoutPrefsDialog.runOnDismiss((Runnable) target, d); break;
            default: CastSheet.onDialogDismissed((CastSheet) target, d); break;
        }
    }
}
