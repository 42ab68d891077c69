/*
 * Captures a team, its follow state, the match, the action handlers and a completion runnable when
 * bound, and passes them with the clicked view to MatchesView.onDialogTeamClick.
 */
package com.personal.iptv;

import android.view.View;

// Forwards a team click to MatchesView.
public final class MatchClickListener implements View.OnClickListener {
    public final Teams teams;
    public final Teams.Team team;
    public final ui.ActivityHolder listener;
    public final ui.MatchActionHandler[] handlers;
    public final Fixtures.Match match;
    public final Runnable onDone;
    public final boolean flag;

    public MatchClickListener(Teams teams, ui.ActivityHolder activity, Teams.Team team, boolean following,
                              Fixtures.Match match, ui.MatchActionHandler[] actions, Runnable onChanged) {
        // flag holds the follow state as it was when the listener was built; it is never updated
        // afterwards.
        this.teams = teams; this.listener = activity; this.team = team; this.flag = following;
        this.match = match; this.handlers = actions; this.onDone = onChanged;
    }

    @Override
    public final void onClick(View v) {
        MatchesView.onDialogTeamClick(teams, listener, team, flag, match, handlers, onDone, v);
    }
}
