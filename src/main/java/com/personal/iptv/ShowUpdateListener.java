/*
 * Listens for the update dialog being shown and passes the stored activity, dialog, APK URL and
 * forced flag, along with the shown DialogInterface, to Update.onShowDialog.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/** ShowUpdateListener — forwards the update dialog's show event to {@link Update#onShowDialog}. */
public final class ShowUpdateListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final boolean force;
    public final Activity act;
    public final String apk;

    /**
     * The constructor takes its parameters in a different order from the one used to call
     * onShowDialog, and the forced argument is stored as force.
     */
    public ShowUpdateListener(Activity act, AlertDialog dialog, String apk, boolean forced) {
        this.dialog = dialog; this.force = forced; this.act = act; this.apk = apk;
    }

    @Override public final void onShow(DialogInterface d) { Update.onShowDialog(dialog, force, act, apk, d); }
}
