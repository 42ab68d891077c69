/*
 * Wraps one of thirteen tasks behind a single Runnable, choosing the task by kind and casting the
 * stored target to the type that task needs. The target must match the kind; for example, kind 11
 * needs a CountDownLatch and counts it down once on each run.
 */
package com.personal.iptv;

import java.util.concurrent.CountDownLatch;

public final class TaskRunnable implements Runnable {
    /**
     * Values 0 to 11 select the listed tasks. Any other value runs
     * SplashActivity.finishWhenReadyHome, so the target must then be a SplashActivity.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: Channels.Entry.commitEntry((Channels.Entry) target); break;
            case 1: InstallReportSender.postToDefault((String) target); break;
            case 2: M3uAccountSource.reportRefreshSuccess((AccountSource.Callback) target); break;
            case 3: M3uAccountSource.loadInBackground((M3uAccountSource) target); break;
            case 4: ((MatchesView) target).keepScroll(); break;
            case 5: NewEpisodes.checkWith((XtreamClient) target); break;
            case 6: ParticlesView.advance((ParticlesView) target); break;
            case 7: PhoneRemote.openSession((PhoneRemote.Listener) target); break;
            case 8: ((Saver) target).show(); break;
            case 9: Sync.runSyncNow((Sync.Done) target); break;
            case 10: LauncherRingView.relayoutCards((LauncherRingView) target); break;
            case 11: ((CountDownLatch) target).countDown(); break;
            default: SplashActivity.finishWhenReadyHome((SplashActivity) target); break;
        }
    }
}
