/*
 * Serves click handlers from one class by keeping an owner and two further objects untyped and
 * casting them per kind in onClick. The casts must fit the kind; kind 3 expects an EditText owner,
 * an Activity and a Runnable array for LayoutPrefsDialog.onCreateGroupClicked.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner;
    public final Object first;
    public final Object second;

    public ItemClickListener(Object owner, Object first, Object second, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
    }

    @Override public final void onClick(View v) {
        switch (kind) {
            // Only kind 3 is constructed (LayoutPrefsDialog); the other kinds' targets live as
            // lambdas in their classes.
            case 3: LayoutPrefsDialog.onCreateGroupClicked((EditText) owner, (Activity) first, (Runnable[]) second, v); break;
            default: break;
        }
    }
}
