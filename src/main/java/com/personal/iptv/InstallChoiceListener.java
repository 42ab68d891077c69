/*
 * Dialog choice listener that passes the text field, options, view, dialog and chosen index to the
 * TV install screen picked by kind: 0 calls TizenInstallActivity.onTvChosen, and any other value
 * calls WebosInstallActivity.onDeviceChosen.
 */
package com.personal.iptv;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

public final class InstallChoiceListener implements DialogInterface.OnClickListener {
    public final int    kind;
    public final TextView       view;
    public final EditText       text;
    public final String[]       options;

    public InstallChoiceListener(EditText text, String[] options, TextView view, int kind) {
        this.kind = kind; this.text = text; this.options = options; this.view = view;
    }

    @Override public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0: TizenInstallActivity.onTvChosen(text, options, view, d, which); break;
            default: WebosInstallActivity.onDeviceChosen(text, options, view, d, which); break;
        }
    }
}
