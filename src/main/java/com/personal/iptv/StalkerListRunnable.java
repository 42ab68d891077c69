/*
 * Delivers a list loaded by StalkerClient to its callback. Kind 0 calls categoriesSuccess and
 * every other kind calls mediaSuccess, even though default is written first in the switch.
 */
package com.personal.iptv;

import java.util.List;

public final class StalkerListRunnable implements Runnable {
    public final int kind;
    public final StalkerClient.Callback callback;
    public final List items;

    public StalkerListRunnable(StalkerClient.Callback callback, List items, int kind) {
        this.kind = kind;
        this.callback = callback; this.items = items;
    }

    @Override public final void run() {
        switch (kind) {
            default: StalkerClient.mediaSuccess(callback, items); break;
            case 0: StalkerClient.categoriesSuccess(callback, items); break;
        }
    }
}
