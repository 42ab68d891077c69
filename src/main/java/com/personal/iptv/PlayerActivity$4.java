/*
 * Every 30 seconds on the player's UI handler, asks Reminders.check for a channel and switches
 * playback to it, directly for Xtream clients or after resolving a stream URL otherwise.
 */
package com.personal.iptv;

/**
 * Checks reminders every 30 seconds while the player is open and switches
 * playback to the channel that {@link Reminders#check} hands back.
 */
class PlayerActivity$4  implements Runnable {
    final /* synthetic */ PlayerActivity this$0;

    public PlayerActivity$4(PlayerActivity this$0) {
        
        this.this$0 = this$0;
    }

    @Override
    public void run() {
        Reminders.check(this$0, e -> handleEntry(this, e));
        // Reposts itself after each check, so the cycle runs until the runnable is removed from
        // the handler.
        PlayerActivity.getUi(this$0).postDelayed(this, 30000);
    }

    static void handleEntry(PlayerActivity$4 this$1, Models.MediaEntry e) {
        // No client yet: nothing to switch to.
        if (PlayerActivity.getClient(this$1.this$0) == null) return;
        // The Xtream path finishes and hands the entry straight to Launcher.playLive; other
        // sources need the URL first, so the switch happens in the callback.
        if (PlayerActivity.isXtream(this$1.this$0)) {
            this$1.this$0.finish();
            Launcher.playLive(this$1.this$0, PlayerActivity.getClient(this$1.this$0), e,
                    "single", e.categoryId);
        } else {
            // Resolution is asynchronous; if it fails the player stays on its current stream.
            PlayerActivity.getSource(this$1.this$0).streamUrl(e, new PlayerActivity$4$1(this$1, e));
        }
    }
}
