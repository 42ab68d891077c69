/*
 * Passes a command name and value from PhoneRemote to the home screen or the player screen.
 */
package com.personal.iptv;

public final class RemoteCommandRouter implements PhoneRemote.CommandListener {
    public final int selector;
    public final f.l_2 target;

    public RemoteCommandRouter(f.l_2 target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onCommand(String cmd, String value) {
        // Selector 0 needs a HomeActivity target and any other value a PlayerActivity. A mismatch
        // throws ClassCastException only when a command arrives.
        switch (selector) {
            case 0: HomeActivity.postRemoteCommand((HomeActivity) target, cmd, value); break;
            default: PlayerActivity.onRemoteCommandPosted((PlayerActivity) target, cmd, value); break;
        }
    }
}
