/*
 * Implements one click listener class for four handlers that each need four references. The kind
 * field picks the handler: licence code submit, match reminder, or the find button in
 * TizenInstallActivity or WebosInstallActivity. The stored fields are cast to what each handler
 * expects, and kind 3 or any unlisted kind goes to the WebosInstallActivity handler.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class InstallClickListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public InstallClickListener(KeyEvent.Callback first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * This constructor stores its arguments out of order: input goes to first, status to second,
     * the activity to third and the button to fourth, the layout that case 2 and the default
     * branch read back. The caller still supplies kind, so it must pass 2 or a value that reaches
     * the default branch for these casts to hold.
     */
    public InstallClickListener(f.l_2 activity, TextView status, Button button, EditText input, int kind) {
        this.kind = kind;
        this.third = activity;
        this.second = status;
        this.fourth = button;
        this.first = input;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        case 0:
            Licence.submitCode((EditText) this.first, (TextView) this.second, (Activity) this.third,
                    (AlertDialog) this.fourth, view);
            break;
        case 1:
            MatchesView.onReminderClick((f.l_2) this.first, (Fixtures.Match) this.second,
                    (f.i_2[]) this.third, (Runnable) this.fourth, view);
            break;
        case 2:
            TizenInstallActivity.onFindClicked((TizenInstallActivity) this.third, (TextView) this.second,
                    (Button) this.fourth, (EditText) this.first, view);
            break;
        default:
            WebosInstallActivity.onFindClicked((WebosInstallActivity) this.third, (TextView) this.second,
                    (Button) this.fourth, (EditText) this.first, view);
        }
    }
}
