/*
 * Routes a View click to one of the static PlayerActivity click handlers, chosen by an integer
 * fixed at construction, so one listener class serves many player buttons. The activity and the
 * clicked view are passed through unchanged.
 */
package com.personal.iptv;

import android.view.View;

public final class PlayerClickListener implements View.OnClickListener {
    /**
     * Selects the handler in onClick and never changes after construction.
     */
    public final int selector;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Values 0 to 18 each map to one handler. Any other value, including 19 or a negative
        // number, falls to onExternalPlayerClick, so a wrong selector still runs a handler instead
        // of failing. A new handler needs a new case before default, not a reused number.
        switch (selector) {
            case 0: PlayerActivity.onAudioSubsClick(activity, view); break;
            case 1: PlayerActivity.onOptionsClick(activity, view); break;
            case 2: PlayerActivity.onVodOptionsClick(activity, view); break;
            case 3: PlayerActivity.onSkipIntroClick(activity, view); break;
            case 4: PlayerActivity.onUpNextGoClick(activity, view); break;
            case 5: PlayerActivity.onUpNextCancelClick(activity, view); break;
            case 6: PlayerActivity.onPlayPauseClicked(activity, view); break;
            case 7: PlayerActivity.onExternalPlayerAltClick(activity, view); break;
            case 8: PlayerActivity.onCastClick(activity, view); break;
            case 9: PlayerActivity.onDlnaCastClick(activity, view); break;
            case 10: PlayerActivity.onPreviousChannelClick(activity, view); break;
            case 11: PlayerActivity.onLastChannelClick(activity, view); break;
            case 12: PlayerActivity.onChannelListClick(activity, view); break;
            case 13: PlayerActivity.onNextChannelClick(activity, view); break;
            case 14: PlayerActivity.onEpgToggleClick(activity, view); break;
            case 15: PlayerActivity.onLivePlayPauseClick(activity, view); break;
            case 16: PlayerActivity.onCatchupClicked(activity, view); break;
            case 17: PlayerActivity.onNextEpisodeClick(activity, view); break;
            case 18: PlayerActivity.onTracksClick(activity, view); break;
            default: PlayerActivity.onExternalPlayerClick(activity, view); break;
        }
    }
}
