/*
 * Receives the list from Fixtures.Loaded and passes it, unchanged and untyped, to a handler chosen
 * by selector.
 */
package com.personal.iptv;

import java.util.List;

public final class LoadedCallback implements Fixtures.Loaded {
    public final int selector;
    public final Object target;

    public LoadedCallback(Object target, int selector) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void done(List matches) {
        // Selector 0 needs a HomeShelves target; any other value casts it to Saver$3.
        switch (selector) {
            case 0: HomeShelves.applyNowList((HomeShelves) target, matches); break;
            default: Saver$3.onFixturesLoaded((Saver$3) target, matches); break;
        }
    }
}
