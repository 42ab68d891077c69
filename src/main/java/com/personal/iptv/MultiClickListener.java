/*
 * Lets one click-listener class serve many screens by storing an owner and a payload as Object and
 * casting both in onClick according to kind. Each case calls a static handler with the owner, the
 * payload and the clicked view; for example, kind 2 passes an Activity owner and a String payload
 * to Licence.openUrl.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

public final class MultiClickListener implements View.OnClickListener {
    /**
     * Values 0 to 7 are listed. Anything else goes to SettingsActivity.onSyncClicked, which needs
     * a SettingsActivity owner and a Button payload, or the casts throw ClassCastException.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;

    public MultiClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: ContentAdapter.onItemClicked((ContentAdapter) owner, (Models.MediaEntry) payload, v); break;
            case 1: HomeShelves.openMatchDialog((HomeShelves) owner, (Fixtures.Match) payload, v); break;
            case 2: Licence.openUrl((Activity) owner, (String) payload, v); break;
            case 3: MatchesView.onModeClick((MatchesView) owner, (MatchesView.Mode) payload, v); break;
            case 4: MatchesView.onFixtureClick((MatchesView) owner, (Fixtures.Match) payload, v); break;
            case 5: SeriesActivity.EpisodeAdapter.onItemClicked((SeriesActivity.EpisodeAdapter) owner, (Models.MediaEntry) payload, v); break;
            case 6: DetailsActivity.openTrailer((DetailsActivity) owner, (String) payload, v); break;
            case 7: SeriesActivity.onSeasonChipClicked((SeriesActivity) owner, (String) payload, v); break;
            default: SettingsActivity.onSyncClicked((SettingsActivity) owner, (Button) payload, v); break;
        }
    }
}
