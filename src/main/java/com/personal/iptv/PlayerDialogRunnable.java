/*
 * Runnable that hands the player activity and an AlertDialog array to one of four static option
 * handlers.
 */
package com.personal.iptv;

import android.app.AlertDialog;

public final class PlayerDialogRunnable implements Runnable {
    public final int selector;
    public final PlayerActivity activity;
    /**
     * Stored by reference, so a handler sees any dialogs placed in the array after this runnable
     * was built.
     */
    public final AlertDialog[] dialogs;

    public PlayerDialogRunnable(PlayerActivity activity, AlertDialog[] dialogs, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.dialogs = dialogs;
    }

    @Override
    public final void run() {
        // Selectors 0 to 2 are explicit; 3 and any other value go to onStreamInfoPicked.
        switch (selector) {
            case 0: PlayerActivity.onAutoQualityPicked(activity, dialogs); break;
            case 1: PlayerActivity.onSleepEpisodePicked(activity, dialogs); break;
            case 2: PlayerActivity.onTracksOptionPicked(activity, dialogs); break;
            default: PlayerActivity.onStreamInfoPicked(activity, dialogs); break;
        }
    }
}
