/*
 * Routes clicks on the details screen's buttons to static DetailsActivity handlers by kind: 0
 * plays, 1 toggles the favourite, 2 plays externally, and any other value calls closeScreen. Each
 * handler receives the activity and the clicked view.
 */
package com.personal.iptv;

import android.view.View;

public final class DetailsClickListener implements View.OnClickListener {
    public final int kind;
    public final DetailsActivity activity;

    public DetailsClickListener(DetailsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            case 0: DetailsActivity.onPlayClicked(activity, v); break;
            case 1: DetailsActivity.onFavoriteClicked(activity, v); break;
            case 2: DetailsActivity.onExternalPlayClicked(activity, v); break;
            default: DetailsActivity.closeScreen(activity, v); break;
        }
    }
}
