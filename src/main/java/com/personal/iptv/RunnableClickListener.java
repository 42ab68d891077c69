/*
 * Runs a captured Runnable on click through one of two static helpers: kind 0 uses
 * Channels.runOnClick and every other value uses PlayerActivity.runOnClick, each given the clicked
 * view and the action.
 */
package com.personal.iptv;

import android.view.View;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: Channels.runOnClick(v, action); break;
            default: PlayerActivity.runOnClick(v, action); break;
        }
    }
}
