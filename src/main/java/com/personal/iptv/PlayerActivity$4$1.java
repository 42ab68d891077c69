/*
 * Receives the stream URL resolved for a reminder's channel and, unless the player is already
 * finishing, closes it and starts a new PlayerActivity playing that channel live with
 * single-channel zapping.
 */
package com.personal.iptv;

import android.content.Intent;

// Relaunches the player as a live channel with the resolved stream URL.
class PlayerActivity$4$1  implements AccountSource.Callback<String> {
    /**
     * Holds the runnable whose activity is being replaced.
     */
    final /* synthetic */ PlayerActivity$4 this$1;
    /**
     * The channel whose URL is being resolved; its fields fill the new intent.
     */
    final /* synthetic */ Models.MediaEntry val$ch;

    public PlayerActivity$4$1(PlayerActivity$4 this$1, Models.MediaEntry ch) {
        
        this.this$1 = this$1;
        this.val$ch = ch;
    }

    @Override
    public void onSuccess(String streamUrl) {
        // Prevents a second launch when the activity was closed while the URL was being resolved.
        if (this$1.this$0.isFinishing()) return;
        this$1.this$0.finish();
        // category_id gets an empty string when the channel has none, while item_category_id
        // carries the raw value, possibly null.
        this$1.this$0.startActivity(new Intent(this$1.this$0, PlayerActivity.class)
                .putExtra("url", streamUrl)
                .putExtra("name", val$ch.name)
                .putExtra("content_key", val$ch.key())
                .putExtra("is_live", true)
                .putExtra("stream_id", val$ch.id)
                .putExtra("extension", val$ch.extension)
                .putExtra("zap_scope", "single")
                .putExtra("category_id", val$ch.categoryId != null ? val$ch.categoryId : "")
                .putExtra("catchup", val$ch.catchupAvailable)
                .putExtra("catchup_days", val$ch.catchupDays)
                .putExtra("epg_channel_id", val$ch.epgChannelId)
                .putExtra("imageUrl", val$ch.imageUrl)
                .putExtra("item_category_id", val$ch.categoryId));
    }

    /**
     * On failure nothing changes and the current playback continues.
     */
    @Override
    public void onError(String message) {}
}
