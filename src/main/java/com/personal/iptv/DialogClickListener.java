/*
 * Routes a dialog button click to one of two static handlers, passing along the dialog, flag and
 * activity captured at construction; the action code alone picks which handler runs.
 */
package com.personal.iptv;

/**
 * Click listener for a dialog button: action 0 hands the click to the licence dialog handler,
 * any other action to the update dialog handler.
 */
public final class DialogClickListener implements android.view.View.OnClickListener {
    public final int action;            // 0 = Licence(d, flag, activity), otherwise Update(d, flag, activity)
    public final android.app.Dialog dialog;  // AlertDialog (licence) or androidx AlertDialog (update)
    public final boolean enabled;       // flag passed through to the handler
    public final android.app.Activity activity;

    public DialogClickListener(android.app.Dialog dialog, boolean enabled, android.app.Activity activity, int action) {
        this.action = action; this.dialog = dialog; this.enabled = enabled; this.activity = activity;
    }

    @Override public final void onClick(android.view.View v) {
        // The cast must match the action: action 0 needs an AlertDialog and any other value an
        // androidx AlertDialog, or the click throws ClassCastException.
        if (action == 0) Licence.dismissAndExit((android.app.AlertDialog) dialog, enabled, activity, v);
        else Update.dismissAndMaybeExit((androidx.appcompat.app.AlertDialog) dialog, enabled, activity, v);
    }
}
