/*
 * Runnable that carries one int, captured at construction, to a static PlayerActivity handler.
 */
package com.personal.iptv;

public final class PlayerIntRunnable implements Runnable {
    public final int selector;
    public final PlayerActivity activity;
    public final int value;

    public PlayerIntRunnable(PlayerActivity activity, int value, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        // Selector 0 passes value to onRetryStream; any other value passes it to onNumberDialed.
        switch (selector) {
            case 0: PlayerActivity.onRetryStream(activity, value); break;
            default: PlayerActivity.onNumberDialed(activity, value); break;
        }
    }
}
