/*
 * Answers a dialog button press in one of two ways, fixed by which constructor was used. The
 * EditText constructor sets kind 0 and forwards to LayoutPrefsDialog.onRenameConfirmed with the
 * dialog and the pressed button's which value; the MediaEntry constructor sets kind 1, which does
 * nothing here.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

public final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds either the EditText or the MediaEntry, depending on the constructor, while extra holds
     * the matching group or EpgEntry. Because only the constructors set kind, the casts in onClick
     * always agree with it.
     */
    public final Object entry;
    public final Activity activity;
    public final Object extra;
    public final Runnable callback;

    public DialogActionListener(Activity activity, Models.MediaEntry entry, Models.EpgEntry extra, Runnable callback) {
        this.kind = 1;
        this.activity = activity;
        this.entry = entry;
        this.extra = extra;
        this.callback = callback;
    }

    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: LayoutPrefsDialog.onRenameConfirmed((EditText) entry, activity, (LayoutPrefs.Group) extra, callback, dialog, which); break;
            // Kind 1 is never constructed; Reminders toggles through its own lambda.
            default: break;
        }
    }

    public DialogActionListener(EditText entry, Activity activity, LayoutPrefs.Group group, Runnable callback) {
        this.kind = 0;
        this.entry = entry;
        this.activity = activity;
        this.extra = group;
        this.callback = callback;
    }
}
