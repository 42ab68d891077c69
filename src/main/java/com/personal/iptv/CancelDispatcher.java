/*
 * Routes a dialog cancel to one of two static handlers picked by the kind code. Kind 0 passes the
 * target as a Runnable to ParentalStore.runOnCancel, and any other kind passes it as a
 * PlayerActivity to onKidsLimitDismissed.
 */
package com.personal.iptv;

/** Dialog cancel listener that dispatches on `kind`. */
public final class CancelDispatcher implements android.content.DialogInterface.OnCancelListener {

    public final int kind;
    public final Object target;

    public CancelDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCancel(android.content.DialogInterface dialog) {
        switch (kind) {
        case 0: ParentalStore.runOnCancel(((Runnable) target), dialog); break;
        default: PlayerActivity.onKidsLimitDismissed((PlayerActivity) target, dialog); break;
        }
    }
}
