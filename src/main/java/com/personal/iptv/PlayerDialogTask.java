/*
 * Runnable for player picker dialogs that carries an index and the AlertDialog array.
 */
package com.personal.iptv;

import android.app.AlertDialog;

public final class PlayerDialogTask implements Runnable {
    public final int selector;
    public final PlayerActivity activity;
    public final int index;
    public final AlertDialog[] dialogs;

    public PlayerDialogTask(PlayerActivity activity, int index, AlertDialog[] dialogs) {
        // Argument order alone chooses the handler. Index before dialogs gives selector 1 and
        // onSleepPicked; dialogs before index, in the second constructor, gives selector 0 and
        // onQualityPicked. Swapping the arguments at a call site changes the action without any
        // error.
        this.selector = 1;
        this.activity = activity;
        this.index = index;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0: PlayerActivity.onQualityPicked(activity, index, dialogs); break;
            default: PlayerActivity.onSleepPicked(activity, index, dialogs); break;
        }
    }

    public PlayerDialogTask(PlayerActivity activity, AlertDialog[] dialogs, int index) {
        this.selector = 0;
        this.activity = activity;
        this.dialogs = dialogs;
        this.index = index;
    }
}
