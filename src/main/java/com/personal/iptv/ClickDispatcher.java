/*
 * Routes a view click to a static handler picked by the kind code, carrying five untyped values
 * captured at construction. Kind 0 does nothing; any other kind casts the fields to boolean[],
 * String, String[], Runnable[] and LinearLayout and hands them, with the clicked view, to
 * LayoutPrefsDialog.onHandleClicked.
 */
package com.personal.iptv;

/** Click listener that dispatches on `kind`. */
public final class ClickDispatcher implements android.view.View.OnClickListener {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public ClickDispatcher(Object first, Object second, Object third, Object fourth, Object fifth,
            int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (kind) {
        // Kind 0 (GuideView's EPG link save) is never constructed; GuideView saves inline.
        case 0: break;
        // The casts only run at click time, so a field of the wrong type throws ClassCastException
        // then, not when the listener is built.
        default: LayoutPrefsDialog.onHandleClicked(((boolean[]) first), ((String) second), ((String[]) third), ((Runnable[]) fourth), ((android.widget.LinearLayout) fifth), v);
        }
    }
}
