/*
 * Sorts with one comparator class for two element types, and the mode decides both how key is cast
 * and which static comparison method is used.
 */
package com.personal.iptv;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

/** Comparator for either fixture leagues or subtitle search results, keyed by the given value. */
public final class SortComparator implements Comparator {
    /**
     * Mode 0 needs a HashMap key and League elements. Any other mode needs a String key and
     * Subs.Result elements, or the casts fail.
     */
    private static final int FIXTURES_LEAGUE = 0;

    public final int mode;
    public final Serializable key;
    public SortComparator(int mode, Serializable key) { this.mode = mode; this.key = key; }

    @Override public final int compare(Object a, Object b) {
        switch (mode) {
            case FIXTURES_LEAGUE: return Fixtures.compareLeagues((HashMap) key, (Fixtures.League) a, (Fixtures.League) b);
            default: return Subs.compareResults((String) key, (Subs.Result) a, (Subs.Result) b);
        }
    }
}
