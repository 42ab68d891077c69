/*
 * Implements a Fixtures.Loaded callback that passes the loaded list straight to Teams.remindAll.
 */
package com.personal.iptv;

import java.util.List;

public final class TeamsLoadedListener implements Fixtures.Loaded {
    @Override
    public final void done(List list) {
        Teams.remindAll(list);
    }
}
