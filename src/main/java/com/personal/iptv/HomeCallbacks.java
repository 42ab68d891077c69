/*
 * Implements several HomeActivity callback interfaces in one object, each forwarding to a static
 * HomeActivity method with the stored activity. Only the three-argument run reads selector; the
 * other methods ignore it.
 */
package com.personal.iptv;

import java.util.List;

public final class HomeCallbacks implements
        Channels.Tune,
        GuideView.Play,
        TextListAdapter.Click,
        ContentAdapter.Click,
        HomeShelves.Open,
        ParentalStore.Unlocked {
    public final int selector;
    public final HomeActivity activity;

    public HomeCallbacks(HomeActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The no-argument run always calls disableKids, whichever interface it is reached through.
        HomeActivity.disableKids(activity);
    }

    @Override
    public void tune(int next) {
        HomeActivity.tuneTo(activity, next);
    }

    @Override
    public void run(Models.MediaEntry entry) {
        HomeActivity.playItem(activity, entry);
    }

    @Override
    public void run(Models.MediaEntry entry, List entries, String label) {
        // Selector 1 opens the entry as a favourite; 0 or any other value treats it as a shelf
        // item.
        switch (selector) {
            case 1: HomeActivity.openFavoriteItem(activity, entry, entries, label); break;
            default: HomeActivity.openShelfItem(activity, entry, entries, label); break;
        }
    }

    @Override
    public void run(Object category) {
        // The unchecked cast throws ClassCastException if anything other than a Models.Category
        // arrives.
        HomeActivity.onCategorySelected(activity, (Models.Category) category);
    }
}
