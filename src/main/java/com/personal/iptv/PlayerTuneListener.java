/*
 * Forwards a tune request for a channel number to PlayerActivity.callTuneNumber with the stored
 * activity.
 */
package com.personal.iptv;

public final class PlayerTuneListener implements Channels.Tune, d1.z_2 {
    public final PlayerActivity activity;

    public PlayerTuneListener(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void tune(int number) {
        PlayerActivity.callTuneNumber(activity, number);
    }
}
