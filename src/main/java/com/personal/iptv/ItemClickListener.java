/*
 * Serves six unrelated click handlers from one class by keeping an owner and two further objects
 * untyped and casting them per kind in onClick. The casts must fit the kind; for example, kind 3
 * expects an EditText owner, an Activity and a Runnable array for
 * LayoutPrefsDialog.onCreateGroupClick.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public ItemClickListener(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ContentAdapter.onFavoriteClicked((ContentAdapter) owner, (Models.MediaEntry) first, (ContentAdapter.Holder) second, v); break;
            case 1: DetailsActivity.toggleWatchLater((DetailsActivity) owner, (WatchLaterStore) first, (DetailsRefreshRunnable) second, v); break;
            case 2: GuideView.onBlockClick((GuideView) owner, (Models.MediaEntry) first, (Models.EpgEntry) second, v); break;
            case 3: LayoutPrefsDialog.onCreateGroupClick((EditText) owner, (Activity) first, (Runnable[]) second, v); break;
            case 4: SettingsActivity.onPrayerCityClicked((SettingsActivity) owner, (PrayerSettings) first, (DeferredAction) second, v); break;
            // Any kind other than 0 to 4 binds through TextListAdapter.bindClick, which receives
            // second without a cast, so it may be any object.
            default: TextListAdapter.bindClick((TextListAdapter) owner, (TextListAdapter.Holder) first, second, v); break;
        }
    }
}
