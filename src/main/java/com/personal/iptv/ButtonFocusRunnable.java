/*
 * Acts on a captured button when run: kind 0 calls requestFocus on it directly, kind 1 passes it
 * to HomeActivity.requestNavVisible, and any other kind passes it to requestTabVisible.
 */
package com.personal.iptv;

import android.widget.Button;

public final class ButtonFocusRunnable implements Runnable {
    public final int kind;
    public final Button button;

    public ButtonFocusRunnable(Button button, int kind) {
        this.kind = kind;
        this.button = button;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: button.requestFocus(); break;
            case 1: HomeActivity.requestNavVisible(button); break;
            default: HomeActivity.requestTabVisible(button); break;
        }
    }
}
