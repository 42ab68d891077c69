/*
 * Handles clicks for several login-screen views with one class: kind picks which static
 * LoginActivity handler receives the activity and clicked view, and any kind above 3 goes to file
 * picking.
 */
package com.personal.iptv;

import android.view.View;

public final class ActivityClickHandler implements View.OnClickListener {
    public final int   kind;
    public final LoginActivity activity;

    public ActivityClickHandler(LoginActivity a, int kind) {
        this.kind = kind; this.activity = a;
    }

    @Override public void onClick(View v) {
        switch (kind) {
            case  0: LoginActivity.handleLoginClick(activity, v); break;
            case  1: LoginActivity.handleXtreamTab (activity, v); break;
            case  2: LoginActivity.handleM3uTab    (activity, v); break;
            case  3: LoginActivity.handleMacTab    (activity, v); break;
            default: LoginActivity.handlePickFile  (activity, v); break;
        }
    }
}
