/*
 * Defers a horizontal-row scroll so it can be posted as a Runnable, and the mode chooses the
 * MatchesView handler or the PlayerActivity handler.
 */
package com.personal.iptv;

import android.widget.HorizontalScrollView;

/** ScrollRunnable — a deferred scroll action on a horizontal row, for MatchesView or PlayerActivity. */
public final class ScrollRunnable implements Runnable {
    /**
     * Mode 0 goes to MatchesView, and any other value goes to PlayerActivity.
     */
    private static final int SERIES_CHIPS = 0;

    public final int mode;
    public final HorizontalScrollView v;

    public ScrollRunnable(HorizontalScrollView v, int mode) {
        this.mode = mode;
        this.v = v;
    }
    @Override public final void run() {
        switch (mode) {
            case SERIES_CHIPS: MatchesView.scrollChipsToEnd(v); return;
            default: PlayerActivity.scrollRowToEnd(v);
        }
    }
}
