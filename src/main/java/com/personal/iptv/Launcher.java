/*
 * Starts PlayerActivity with intent extras built from an entry and the client's stream URL; live
 * channels and episodes get different extra sets. playQueue copies the list into a static field
 * before launching, and replay picks the path by entry type. The class also turns remote command
 * strings into Android key codes and injects down/up pairs into an activity. For unhandled D-pad
 * keys it falls back to a manual focus search.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Shared helpers for launching playback and injecting remote keys. */
final class Launcher {
    private Launcher() {}

    /**
     * Process-wide copy of the last queue passed to playQueue, so later changes to the caller's
     * list do not reach it; each call replaces it and nothing here clears it.
     */
    static List<Models.MediaEntry> pendingQueue;

    /**
     * Sends is_live true plus zap scope, catchup and EPG extras; a null categoryId is sent as an
     * empty string, and every other field is passed as it is.
     */
    public static void playLive(Activity activity, XtreamClient client, Models.MediaEntry item, String scope, String categoryId) {
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra("url", client.streamUrl(item))
                .putExtra("name", item.name)
                .putExtra("content_key", item.key())
                .putExtra("is_live", true)
                .putExtra("stream_id", item.id)
                .putExtra("extension", item.extension)
                .putExtra("zap_scope", scope)
                .putExtra("category_id", categoryId == null ? "" : categoryId)
                .putExtra("catchup", item.catchupAvailable)
                .putExtra("catchup_days", item.catchupDays)
                .putExtra("epg_channel_id", item.epgChannelId)
                .putExtra("imageUrl", item.imageUrl)
                .putExtra("item_category_id", item.categoryId));
    }

    /**
     * Sends is_live false and type "episode" with the series id, and no zap scope or catchup
     * extras.
     */
    public static void playEpisode(Activity activity, XtreamClient client, Models.MediaEntry item, int seriesId) {
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra("url", client.streamUrl(item))
                .putExtra("name", item.name)
                .putExtra("content_key", item.key())
                .putExtra("is_live", false)
                .putExtra("stream_id", item.id)
                .putExtra("extension", item.extension)
                .putExtra("type", "episode")
                .putExtra("series_id", seriesId)
                .putExtra("imageUrl", item.imageUrl)
                .putExtra("description", item.description)
                .putExtra("item_category_id", item.categoryId));
    }

    public static void playQueue(Activity activity, XtreamClient client, List<Models.MediaEntry> items, int index) {
        // A null list or an out-of-range index returns silently and leaves pendingQueue untouched.
        if (items == null || index < 0 || index >= items.size()) return;
        pendingQueue = new ArrayList<>(items);
        Models.MediaEntry item = items.get(index);
        // The chosen entry starts through the live path with scope "queue" and its own category
        // id.
        playLive(activity, client, item, "queue", item.categoryId);
    }

    /** Live channels and episodes play directly; anything else opens its details screen. */
    public static void replay(Activity activity, XtreamClient client, Models.MediaEntry item) {
        // Live items start with scope "single"; items that are neither live nor episodes open
        // their details screen instead of playing.
        if ("live".equals(item.type)) playLive(activity, client, item, "single", item.categoryId);
        else if (item.isEpisode()) playEpisode(activity, client, item, item.seriesId);
        else activity.startActivity(DetailsActivity.intentFor(activity, item));
    }

    /**
     * Maps a remote command word to an Android key code, returning -1 for null or unknown
     * commands.
     */
    public static int keyCodeForRemoteCmd(String cmd) {
        if (cmd == null) return -1;
        switch (cmd) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "playpause": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case "next": return KeyEvent.KEYCODE_MEDIA_NEXT;
            case "prev": return KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            case "vol+": return KeyEvent.KEYCODE_VOLUME_UP;
            case "vol-": return KeyEvent.KEYCODE_VOLUME_DOWN;
            case "mute": return KeyEvent.KEYCODE_VOLUME_MUTE;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "home": return KeyEvent.KEYCODE_HOME;
            default:
                // Only "digit:" followed by exactly one character is accepted; "digit:7" gives
                // KEYCODE_0 + 7, which is KEYCODE_7 because the digit key codes are consecutive.
                if (cmd.startsWith("digit:") && cmd.length() == 7) {
                    char c = cmd.charAt(6);
                    if (c >= '0' && c <= '9') return KeyEvent.KEYCODE_0 + (c - '0');
                }
                return -1;
        }
    }

    public static boolean dispatchRemoteKey(Activity activity, int keyCode) {
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
        // The down and up events share one timestamp, and the up copy gets FLAG_TRACKING so it
        // reads as ending the tracked press.
        KeyEvent up = KeyEvent.changeFlags(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0), KeyEvent.FLAG_TRACKING);
        // In touch mode views hold no focus, so this leaves touch mode first; otherwise D-pad keys
        // would have nothing to move from.
        if (activity.getWindow() != null && activity.getWindow().getDecorView().isInTouchMode()) {
            activity.getWindow().getDecorView().requestFocusFromTouch();
        }
        // Only the down event's result decides handling; the up is always sent so the press
        // completes, and its result is ignored.
        boolean handled = activity.dispatchKeyEvent(down);
        activity.dispatchKeyEvent(up);
        // Unhandled D-pad keys fall back to moving focus by hand; other unhandled keys return
        // false.
        if (!handled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: return moveFocus(activity, View.FOCUS_UP);
                case KeyEvent.KEYCODE_DPAD_DOWN: return moveFocus(activity, View.FOCUS_DOWN);
                case KeyEvent.KEYCODE_DPAD_LEFT: return moveFocus(activity, View.FOCUS_LEFT);
                case KeyEvent.KEYCODE_DPAD_RIGHT: return moveFocus(activity, View.FOCUS_RIGHT);
            }
        }
        return handled;
    }

    private static boolean moveFocus(Activity activity, int direction) {
        View current = activity.getCurrentFocus();
        // With nothing focused, the search starts from the window's decor view.
        View next = current == null ? (activity.getWindow() == null ? null : activity.getWindow().getDecorView().focusSearch(direction)) : current.focusSearch(direction);
        // Reports false when there is no neighbour in that direction or it refuses focus.
        return next != null && next.requestFocus(direction);
    }

}
