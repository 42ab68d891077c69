/*
 * One object serves as both an EPG result and an unlock callback. The target must be a GuideView
 * when done runs and a SettingsActivity when run runs, or the cast throws ClassCastException.
 */
package com.personal.iptv;

import java.util.Map;

public final class ResultCallback implements EpgFeed.Result, ParentalStore.Unlocked {
    public final Object target;
    public final int index;

    public ResultCallback(Object target, int index) {
        this.target = target;
        this.index = index;
    }

    @Override
    public void done(Map map) {
        GuideView.onEpgLoaded((GuideView) target, index, map);
    }

    @Override
    public void run() {
        SettingsActivity.onUnlocked((SettingsActivity) target, index);
    }
}
