/*
 * Carries a view and an action code so one Runnable type can post different work: 0 goes to
 * Motion, 1 to DetailsActivity, 2 requests focus on the view, and any other value goes to
 * SplashActivity.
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
            case 0:
                Motion.runPosted(view);
                return;
            case 1:
                DetailsActivity.runPosted(view);
                return;
            case 2:
                {
                    view.requestFocus();
                    return;
                }
            // Every code other than 0 to 2, negatives included, ends here.
            default:
                SplashActivity.runPosted(view);
                return;
        }
    }
}
