/*
 * Receives the stream URL resolved for a reminder's channel and, unless the player is already
 * finishing, closes it and starts a new PlayerActivity playing that channel live with
 * single-channel zapping.
 */
package com.personal.iptv;

import android.content.Intent;

// Relaunches the player as a live channel with the resolved stream URL.
class PlayerReminderRelaunch implements AccountSource.Callback<String> {
    /**
     * Holds the runnable whose activity is being replaced.
     */
    final PlayerReminderCheck check;
    /**
     * The channel whose URL is being resolved; its fields fill the new intent.
     */
    final Models.MediaEntry channel;

    public PlayerReminderRelaunch(PlayerReminderCheck check, Models.MediaEntry ch) {
        this.check = check;
        this.channel = ch;
    }

    @Override
    public void onSuccess(String streamUrl) {
        // Prevents a second launch when the activity was closed while the URL was being resolved.
        if (check.player.isFinishing()) return;
        check.player.finish();
        // category_id gets an empty string when the channel has none, while item_category_id
        // carries the raw value, possibly null.
        check.player.startActivity(new Intent(check.player, PlayerActivity.class)
                .putExtra("url", streamUrl)
                .putExtra("name", channel.name)
                .putExtra("content_key", channel.key())
                .putExtra("is_live", true)
                .putExtra("stream_id", channel.id)
                .putExtra("extension", channel.extension)
                .putExtra("zap_scope", "single")
                .putExtra("category_id", channel.categoryId != null ? channel.categoryId : "")
                .putExtra("catchup", channel.catchupAvailable)
                .putExtra("catchup_days", channel.catchupDays)
                .putExtra("epg_channel_id", channel.epgChannelId)
                .putExtra("imageUrl", channel.imageUrl)
                .putExtra("item_category_id", channel.categoryId));
    }

    /**
     * On failure nothing changes and the current playback continues.
     */
    @Override
    public void onError(String message) {}
}
