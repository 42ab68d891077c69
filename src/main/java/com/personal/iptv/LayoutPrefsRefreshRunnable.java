/*
 * Holds the ten arguments of LayoutPrefsDialog.populateCategories and repeats that call whenever
 * run is invoked, so the category list can be rebuilt from a plain Runnable.
 */
package com.personal.iptv;

import android.app.Activity;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class LayoutPrefsRefreshRunnable implements Runnable {
    public final LinearLayout container;
    public final ArrayList items;
    public final LinkedHashMap map;
    public final ArrayList entries;
    /**
     * The arrays and collections are stored by reference, so each rebuild sees the entries, flags
     * or names they hold at that moment, not what they held at construction.
     */
    public final boolean[] flags;
    public final String[] names;
    public final Activity activity;
    public final float scale;
    public final String title;
    public final Runnable[] actions;

    public LayoutPrefsRefreshRunnable(LinearLayout container, ArrayList items, LinkedHashMap map, ArrayList entries, boolean[] flags, String[] names, Activity activity, float scale, String title, Runnable[] actions) {
        this.container = container; this.items = items; this.map = map; this.entries = entries; this.flags = flags; this.names = names; this.activity = activity; this.scale = scale; this.title = title; this.actions = actions;
    }

    @Override public final void run() {
        LayoutPrefsDialog.populateCategories(container, items, map, entries, flags, names, activity, scale, title, actions);
    }
}
