/*
 * Wraps one install-screen UI update as a Runnable so it can be posted and run later. The mode
 * chooses whether the stored owner, views and message go to the Tizen error-UI handler or the
 * webOS one.
 */
package com.personal.iptv;

import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

/** InstallStep — one install-screen UI update, posted for either the Tizen or the webOS install activity. */
public final class InstallStep implements Runnable {
    /**
     * Mode 0 selects the Tizen handler, and every other mode value selects the webOS handler.
     */
    private static final int TIZEN = 0;

    public final int mode;
    /**
     * Must be the AnonymousClass1 of the activity that the mode selects, or the cast in run()
     * throws ClassCastException.
     */
    public final Object owner;
    public final TextView tv;
    public final String msg;
    public final ProgressBar progressBar;
    public final Button primaryButton;
    public final Button secondaryButton;

    public InstallStep(Object owner, TextView tv, String msg, ProgressBar progressBar, Button primaryButton, Button secondaryButton, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.tv = tv;
        this.msg = msg;
        this.progressBar = progressBar;
        this.primaryButton = primaryButton;
        this.secondaryButton = secondaryButton;
    }
    @Override public final void run() {
        switch (mode) {
            case TIZEN: TizenInstallActivity.AnonymousClass1.errorUiUpdate((TizenInstallActivity.AnonymousClass1) owner, tv, msg, progressBar, primaryButton, secondaryButton); return;
            default: WebosInstallActivity.AnonymousClass1.onErrorUi((WebosInstallActivity.AnonymousClass1) owner, tv, msg, progressBar, primaryButton, secondaryButton);
        }
    }
}
