/*
 * Defers a call to DetailsActivity.updateWatchLaterButton with an activity, store, button and flag
 * fixed at construction, so the watch-later button can be refreshed later by any code that runs a
 * Runnable.
 */
package com.personal.iptv;

import android.widget.Button;

public final class DetailsRefreshRunnable implements Runnable {

    public final DetailsActivity activity;
    public final WatchLaterStore store;
    public final Button button;
    public final boolean flag;

    public DetailsRefreshRunnable(DetailsActivity activity, WatchLaterStore store, Button button, boolean flag) {
        this.activity = activity;
        this.store = store;
        this.button = button;
        this.flag = flag;
    }

    @Override
    public final void run() {
        DetailsActivity.updateWatchLaterButton(activity, store, button, flag);
    }
}
