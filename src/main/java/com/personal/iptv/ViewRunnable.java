/*
 * Runnable whose target is typed only as KeyEvent.Callback, so the same class can carry either an
 * activity or a TextView, along with one int.
 */
package com.personal.iptv;

import android.view.KeyEvent;
import android.widget.TextView;

public final class ViewRunnable implements Runnable {
    public final int selector;
    public final KeyEvent.Callback target;
    public final int value;

    public ViewRunnable(KeyEvent.Callback target, int value, int selector) {
        this.selector = selector;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        // Selectors 0 and 1 cast target to HomeActivity. Any other value casts it to TextView for
        // UpdateInstaller.showProgress. value goes through unchanged in every case.
        switch (selector) {
            case 0: HomeActivity.selectPosition((HomeActivity) target, value); break;
            case 1: HomeActivity.scrollHomeTo((HomeActivity) target, value); break;
            default: UpdateInstaller.showProgress((TextView) target, value); break;
        }
    }
}
