/*
 * Carries a view and an action code so one Runnable type can post different work: 2 requests
 * focus on the view, and any other code does nothing.
 */
package com.personal.iptv;

import android.view.View;

public final class ViewAction implements Runnable {
    public final int action;
    public final View view;

    public ViewAction(View view, int action) {
        this.action = action;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (action) {
            // Only code 2 is posted (LayoutPrefsDialog); the other codes' work lives as lambdas in
            // Motion, DetailsActivity and SplashActivity.
            case 2:
                {
                    view.requestFocus();
                    return;
                }
            default:
                return;
        }
    }
}
