/*
 * Serves several unrelated dialogs with one listener class: kind selects the static handler, and
 * target is cast to the type that handler takes.
 */
package com.personal.iptv;

import android.content.DialogInterface;

import java.util.ArrayList;

/** Dialog button listener dispatching by kind: 0 clearOrder, 1 runOnNegative,
 *  2 handleDialogClick, otherwise runListItem. */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object target, int kind) { this.kind = kind; this.target = target; }

    @Override public final void onClick(DialogInterface d, int w) {
        // A target of the wrong type for its kind throws ClassCastException on click, and any kind
        // above 2 falls to the list-item case.
        switch (kind) {
            case 0: FavoriteOrderDialog.clearOrder(
                    (FavoriteStore) target, d, w); break;
            case 1: ParentalStore.runOnNegative((Runnable) target, d, w); break;
            case 2: PlayerActivity.handleDialogClick((PlayerActivity) target, d, w); break;
            default: PlayerActivity.runListItem(
                    (ArrayList) target, d, w); break;
        }
    }
}
