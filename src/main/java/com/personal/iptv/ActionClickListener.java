/*
 * Implements one click listener class for three unrelated screens. The kind field picks which
 * static handler receives the stored references, which are cast back to the types that handler
 * expects. Kinds 0 and 1 go to the licence recheck and team-chip handlers; any other value goes to
 * Update.onDownloadClick.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final boolean flag;
    public ActionClickListener(Object first, Object second, Object third, boolean flag, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.flag = flag;
    }

    /**
     * This constructor fixes kind at 2 and stores the Activity in second and the f.i_2 in first,
     * matching the casts in the default branch.
     */
    public ActionClickListener(Activity second, f.i_2 first, String third, boolean flag) {
        this.kind = 2;
        this.flag = flag;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
        case 0:
            Licence.recheckLicence((TextView) this.first, (Activity) this.second,
                    (AlertDialog) this.third, this.flag, view);
            break;
        case 1:
            MatchesView.onTeamChipClick((MatchesView) this.first, (Teams) this.second, (Teams.Team) this.third,
                    this.flag, view);
            break;
        default:
            Update.onDownloadClick(this.flag, (f.i_2) this.first, (Activity) this.second,
                    (String) this.third, view);
        }
    }
}
