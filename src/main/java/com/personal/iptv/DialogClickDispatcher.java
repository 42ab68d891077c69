/*
 * Dialog button listener that carries up to three untyped objects. By selector, it casts them to
 * the types the target handler expects, then forwards the dialog and the button index.
 */
package com.personal.iptv;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int selector;
    /**
     * Holds the handler's receiver. Its runtime type must match the selector, or the cast in
     * onClick throws when the button is pressed.
     */
    public final Object activity;
    public final Object first;
    public final Object second;

    public DialogClickDispatcher(HistoryStore first, Activity activity, Runnable second) {
        // Typed shortcut for clearing history that fixes selector 1. It takes first before
        // activity, unlike the general constructor.
        this.selector = 1;
        this.first = first;
        this.activity = activity;
        this.second = second;
    }

    /**
     * General constructor, where the caller must match the selector to the argument types; for
     * example, 5 needs a PlayerActivity, a ParentalStore and an EditText.
     */
    public DialogClickDispatcher(Object activity, Object first, Object second, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Nothing is checked at construction, so a type mistake surfaces only as a
        // ClassCastException at click time.
        switch (selector) {
            // The list reaches replayFromHistory as a raw ArrayList, so its element type is not
            // checked here.
            // Only selectors 2 (ExternalPlayer) and 4 (LayoutPrefsDialog) are constructed; the other
            // handlers live as lambdas in their classes.
            case 2: { String b = (String) second; ExternalPlayer.copyLinkToClipboard((Activity) activity, (String) first, b, dialog, which); break; }
            case 4: { Runnable b = (Runnable) second; LayoutPrefsDialog.onDeleteConfirmed((Activity) activity, (LayoutPrefs.Group) first, b, dialog, which); break; }
            default: break;
        }
    }
}
