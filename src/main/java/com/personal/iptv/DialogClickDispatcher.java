/*
 * Dialog button listener that carries up to three untyped objects. By selector, it casts them to
 * the types the target handler expects, then forwards the dialog and the button index. The field
 * named activity is not always an Activity: for selector 3 it holds a GuideView.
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
            case 0: { ArrayList list = (ArrayList) second; AppDialogs.replayFromHistory((Activity) activity, (XtreamClient) first, list, dialog, which);
                break; }
            case 1: AppDialogs.clearHistoryAndNotify((HistoryStore) first, (Activity) activity, (Runnable) second, dialog, which); break;
            case 2: { String b = (String) second; ExternalPlayer.copyLinkToClipboard((Activity) activity, (String) first, b, dialog, which); break; }
            case 3: { Models.EpgEntry b = (Models.EpgEntry) second; GuideView.onReminderChoice((GuideView) activity, (Models.MediaEntry) first, b, dialog, which); break; }
            case 4: { Runnable b = (Runnable) second; LayoutPrefsDialog.confirmDeleteGroup((Activity) activity, (LayoutPrefs.Group) first, b, dialog, which); break; }
            case 5: { ParentalStore a = (ParentalStore) first; EditText b = (EditText) second; PlayerActivity.onKidsPinEntered((PlayerActivity) activity, a, b, dialog, which); break; }
            case 6: { SessionStore a = (SessionStore) first; SessionStore.Profile b = (SessionStore.Profile) second; SettingsActivity.onRemoveProfileChosen((SettingsActivity) activity, a, b, dialog, which); break; }
            case 7: { Runnable b = (Runnable) second; SettingsActivity.onCityChosen((SettingsActivity) activity, (PrayerSettings) first, b, dialog, which); break; }
            case 8: { List b = (List) second; Subs.onItemChosen((Activity) activity, (ExoPlayer) first, b, dialog, which); break; }
            case 9: { EditText a = (EditText) first; Runnable b = (Runnable) second; HomeActivity.savePin((HomeActivity) activity, a, b, dialog, which); break; }
            // Selector 10 and every value not listed end here, with first treated as a List and
            // second as a String.
            default: { List a = (List) first; String b = (String) second; HomeActivity.onProfileChosen((HomeActivity) activity, a, b, dialog, which); break; }
        }
    }
}
