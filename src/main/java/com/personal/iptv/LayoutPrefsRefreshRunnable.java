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
    public final ArrayList order;
    public final LinkedHashMap labels;
    public final ArrayList hidden;
    /**
     * The arrays and collections are stored by reference, so each rebuild sees the hidden,
     * expanded or expandedKey values they hold at that moment, not what they held at construction.
     */
    public final boolean[] expanded;
    public final String[] expandedKey;
    public final Activity activity;
    public final float density;
    public final String prefsKey;
    public final Runnable[] rerender;

    public LayoutPrefsRefreshRunnable(LinearLayout container, ArrayList order, LinkedHashMap labels, ArrayList hidden, boolean[] expanded, String[] expandedKey, Activity activity, float density, String prefsKey, Runnable[] rerender) {
        this.container = container; this.order = order; this.labels = labels; this.hidden = hidden; this.expanded = expanded; this.expandedKey = expandedKey; this.activity = activity; this.density = density; this.prefsKey = prefsKey; this.rerender = rerender;
    }

    @Override public final void run() {
        LayoutPrefsDialog.populateCategories(container, order, labels, hidden, expanded, expandedKey, activity, density, prefsKey, rerender);
    }
}
