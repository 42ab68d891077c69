/*
 * Runs one PhoneRemote step for a session: action 0 repolls, 1 starts polling, 2 fetches commands,
 * and any other value calls stopIfCurrent.
 */
package com.personal.iptv;

public final class RemoteAction implements Runnable {
    public final int action;
    public final PhoneRemote.Session s;
    public RemoteAction(PhoneRemote.Session s, int action) { this.action = action; this.s = s; }
    @Override public void run() {
        switch (action) {
            case 0: PhoneRemote.repoll(s); break;
            case 1: PhoneRemote.startPolling(s); break;
            case 2: PhoneRemote.fetchCommands(s); break;
            default: PhoneRemote.Session.stopIfCurrent(s); break;
        }
    }
}
