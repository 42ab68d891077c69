/*
 * Routes a view click to one of MultiScreenActivity's static handlers, chosen by the integer
 * action fixed at construction, so one listener class can serve several buttons.
 */
package com.personal.iptv;

/** Click entry for {@link MultiScreenActivity}; dispatches by action. */
public final class MultiScreenClickListener implements android.view.View.OnClickListener {
    public final int action;
    public final MultiScreenActivity activity;

    public MultiScreenClickListener(MultiScreenActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (action) {
            case 0: MultiScreenActivity.onPickChannelClick(activity, v); break;
            case 1: MultiScreenActivity.onFullscreenClick(activity, v); break;
            case 2: MultiScreenActivity.onToggleLayoutClick(activity, v); break;
            case 3: MultiScreenActivity.onClearSlotClick(activity, v); break;
            // Any action outside 0 to 3, negatives included, falls through to the close handler.
            default: MultiScreenActivity.onCloseClick(activity, v); break;
        }
    }
}
