/*
 * Wraps one of several tasks behind a single Runnable, choosing the task by kind and casting the
 * stored target to the type that task needs. The target must match the kind; for example, kind 11
 * needs a CountDownLatch and counts it down once on each run. The kinds whose targets live only as
 * lambdas or method references in their own classes (0, 2, 3, 6, 7, 10 and the SplashActivity
 * default) were dropped: nothing builds them.
 */
package com.personal.iptv;

import java.util.concurrent.CountDownLatch;

public final class TaskRunnable implements Runnable {
    /**
     * The listed values select their tasks; any other value does nothing.
     */
    public final int kind;
    public final Object target;

    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override public final void run() {
        switch (kind) {
            case 1: InstallReportSender.postToDefault((String) target); break;
            case 4: ((MatchesView) target).keepScroll(); break;
            case 5: NewEpisodes.checkWith((XtreamClient) target); break;
            case 8: ((Saver) target).show(); break;
            case 9: Sync.runSyncNow((Sync.Done) target); break;
            case 11: ((CountDownLatch) target).countDown(); break;
            default: break;
        }
    }
}
