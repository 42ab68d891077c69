/*
 * Implements one click listener class for three unrelated screens. The kind field picks which
 * static handler receives the stored references, which are cast back to the types that handler
 * expects. Kind 0 goes to the licence recheck handler; any other value goes to Update.onDownloadClick.
 * (The team-chip branch, kind 1, was dropped: nothing builds it, MatchesView holds it as a lambda.)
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
     * This constructor fixes kind at 2 and stores the Activity in second and the update dialog in first,
     * matching the casts in the default branch.
     */
    public ActionClickListener(Activity second, androidx.appcompat.app.AlertDialog first, String third, boolean flag) {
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
        default:
            Update.onDownloadClick(this.flag, (androidx.appcompat.app.AlertDialog) this.first, (Activity) this.second,
                    (String) this.third, view);
        }
    }
}
