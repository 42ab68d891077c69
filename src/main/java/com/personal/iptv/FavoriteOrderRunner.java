/*
 * Holds the arguments for one `FavoriteOrderDialog.buildRows` call so that call can be handed
 * around and run later as a `Runnable`. Every run passes the same stored container, items, lookup,
 * activity, density, store, labels, actions and scroll view.
 */
package com.personal.iptv;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;

public final class FavoriteOrderRunner implements Runnable {
    public final LinearLayout container;
    public final ArrayList items;
    public final HashMap lookup;
    public final Activity activity;
    public final float density;
    public final FavoriteStore favorites;
    public final String[] labels;
    public final Runnable[] actions;
    public final ScrollView scroll;

    public FavoriteOrderRunner(LinearLayout container, ArrayList items, HashMap lookup, Activity activity, float density, FavoriteStore favorites, String[] labels, Runnable[] actions, ScrollView scroll) {
        this.container = container;
        this.items = items;
        this.lookup = lookup;
        this.activity = activity;
        this.density = density;
        this.favorites = favorites;
        this.labels = labels;
        this.actions = actions;
        this.scroll = scroll;
    }

    @Override
    public final void run() {
        // The fields are final and hold the references given to the constructor, so each run
        // rebuilds rows from whatever the `items` list and `lookup` map contain at that moment.
        FavoriteOrderDialog.buildRows(this.container, this.items, this.lookup, this.activity, this.density, this.favorites, this.labels, this.actions, this.scroll);
    }
}
