/*
 * Runnable that carries a target, an untyped payload and two ints, used either for a player track
 * selection or for fitting a settings swatch row.
 */
package com.personal.iptv;

import V.V_2;

import android.widget.LinearLayout;

public final class LayoutRunnable implements Runnable {
    public final int selector;
    public final f.l_2 target;
    public final Object payload;
    public final int firstInt;
    public final int secondInt;

    public LayoutRunnable(f.l_2 target, Object payload, int firstInt, int secondInt, int selector) {
        this.selector = selector;
        this.target = target;
        this.payload = payload;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
    }

    @Override
    public final void run() {
        // Selector 0 needs a PlayerActivity target and a V_2 payload; any other value needs a
        // SettingsActivity and a LinearLayout. Both ints go through in order, and a wrong pairing
        // fails only when the runnable runs.
        switch (selector) {
            case 0: PlayerActivity.onTrackSelected((PlayerActivity) target, (V_2) payload, firstInt, secondInt); break;
            default: SettingsActivity.fitSwatchRow((SettingsActivity) target, (LinearLayout) payload, firstInt, secondInt); break;
        }
    }
}
