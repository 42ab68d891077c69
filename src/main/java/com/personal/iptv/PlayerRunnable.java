/*
 * Runnable that calls one no-argument static PlayerActivity action chosen by selector, so delayed
 * tasks such as seeks, fades and timers share one class.
 */
package com.personal.iptv;

public final class PlayerRunnable implements Runnable {
    public final int selector;
    public final PlayerActivity activity;

    public PlayerRunnable(PlayerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Cases 0 to 11 are explicit; 12 and any other value run hideGestureIndicator. To cancel a
        // pending task, pass the very instance that was posted to removeCallbacks, because two
        // instances with equal fields are not equal.
        switch (selector) {
            case 0: PlayerActivity.callLastChannel(activity); break;
            case 1: PlayerActivity.restoreVolumeAfterAdhan(activity); break;
            case 2: PlayerActivity.fadeGestureIndicator(activity); break;
            case 3: PlayerActivity.commitPendingSeek(activity); break;
            case 4: PlayerActivity.hideSeekFlash(activity); break;
            case 5: PlayerActivity.hideChromeNow(activity); break;
            case 6: PlayerActivity.sleepTimerFire(activity); break;
            case 7: PlayerActivity.callResumeFromAdhan(activity); break;
            case 8: PlayerActivity.callHandOffStream(activity); break;
            case 9: PlayerActivity.disableSubtitles(activity); break;
            case 10: PlayerActivity.showSubtitleSizeDialog(activity); break;
            case 11: PlayerActivity.adjustVodTitlePadding(activity); break;
            default: PlayerActivity.hideGestureIndicator(activity); break;
        }
    }
}
