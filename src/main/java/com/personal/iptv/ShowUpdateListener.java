/*
 * Listens for the update dialog being shown and passes the stored activity, update info, current
 * string and forced flag, along with the dialog, to Update.onShowDialog.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** ShowUpdateListener — forwards the update dialog's show event to {@link Update#onShowDialog}. */
public final class ShowUpdateListener implements DialogInterface.OnShowListener {
    public final AlertDialog info;
    public final boolean force;
    public final Activity act;
    public final String cur;

    /**
     * The constructor takes its parameters in a different order from the one used to call
     * onShowDialog, and the forced argument is stored as force.
     */
    public ShowUpdateListener(Activity act, AlertDialog info, String cur, boolean forced) {
        this.info = info; this.force = forced; this.act = act; this.cur = cur;
    }

    @Override public final void onShow(DialogInterface d) { Update.onShowDialog(info, force, act, cur, d); }
}
