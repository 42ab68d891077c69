/*
 * Receives a finished update-check network result and passes body, err and the stored activity to
 * one of two Update handlers, chosen by mode.
 */
package com.personal.iptv;

import android.app.Activity;

/** UpdateResultCallback — hands an update-check response to the matching {@link Update} handler. */
public final class UpdateResultCallback implements Net.Result {
    public final int mode; public final Activity activity;
    /**
     * Mode 0 goes to onCheckResponse, and any other value goes to onCheckNowResponse.
     */
    private static final int CHECK = 0;
    public UpdateResultCallback(Activity activity, int mode) { this.activity = activity; this.mode = mode; }
    @Override public final void done(String body, String err) {
        switch (mode) {
            case CHECK: Update.onCheckResponse(activity, body, err);
                break;
            default: Update.onCheckNowResponse(activity, body, err);
        }
    }
}
