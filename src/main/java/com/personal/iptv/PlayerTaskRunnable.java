/*
 * Runs one of two deferred calls, chosen by constructor. The (boolean, Runnable) form sets kind 0
 * and calls Licence.finishCheck, and the (PlayerActivity, boolean) form sets kind 1 and calls
 * PlayerActivity.onSubtitleLangPicked; the argument order tells the two apart at the call site.
 */
package com.personal.iptv;

public final class PlayerTaskRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean flag;

    public PlayerTaskRunnable(boolean flag, Runnable target) {
        this.kind = 0;
        this.flag = flag;
        this.target = target;
    }

    public PlayerTaskRunnable(PlayerActivity target, boolean flag) {
        this.kind = 1;
        this.target = target;
        this.flag = flag;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: Licence.finishCheck(flag, (Runnable) target); break;
            default: PlayerActivity.onSubtitleLangPicked((PlayerActivity) target, flag); break;
        }
    }
}
