/*
 * Every 30 seconds on the player's UI handler, asks Reminders.check for a channel and switches
 * playback to it, directly for Xtream clients or after resolving a stream URL otherwise.
 */
package com.personal.iptv;

/**
 * Checks reminders every 30 seconds while the player is open and switches
 * playback to the channel that {@link Reminders#check} hands back.
 */
class PlayerReminderCheck implements Runnable {
    final PlayerActivity player;

    public PlayerReminderCheck(PlayerActivity player) {
        this.player = player;
    }

    @Override
    public void run() {
        Reminders.check(player, e -> handleEntry(this, e));
        // Reposts itself after each check, so the cycle runs until the runnable is removed from
        // the handler.
        PlayerActivity.getUi(player).postDelayed(this, 30000);
    }

    static void handleEntry(PlayerReminderCheck check, Models.MediaEntry e) {
        // No client yet: nothing to switch to.
        if (PlayerActivity.getClient(check.player) == null) return;
        // The Xtream path finishes and hands the entry straight to Launcher.playLive; other
        // sources need the URL first, so the switch happens in the callback.
        if (PlayerActivity.isXtream(check.player)) {
            check.player.finish();
            Launcher.playLive(check.player, PlayerActivity.getClient(check.player), e,
                    "single", e.categoryId);
        } else {
            // Resolution is asynchronous; if it fails the player stays on its current stream.
            PlayerActivity.getSource(check.player).streamUrl(e, new PlayerReminderRelaunch(check, e));
        }
    }
}
