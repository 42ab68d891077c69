/*
 * Linear list layout that intercepts d-pad focus search for its own items. Returning null lets
 * RecyclerView's normal search run, while returning the focused view keeps focus in place.
 * Horizontal lists defer to RowLayoutManager.atEnd. Vertical lists compare on-screen positions
 * with the content view through outward.
 */
package com.personal.iptv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * List layout that keeps d-pad focus from leaving sideways where that is not
 * wanted.
 *
 * A horizontal list holds focus at an end it cannot move past. A vertical list
 * holds focus on left/right moves that point away from the content view; when
 * the content view is missing or not shown, it holds every left/right move.
 */
final class SideListLayoutManager extends LinearLayoutManager {

    /** The content view beside this list; focus may move toward it. */
    private final View content;

    public SideListLayoutManager(Context context, int orientation, View content) {
        super(context, orientation, false);
        this.content = content;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        if (focused == null) return null;

        // Focus inside an item resolves to that item, and views outside this list, or items
        // without an adapter position, are left to the default search.
        View item = findContainingItemView(focused);
        if (item == null) return null; // focused is not one of ours
        int position = getPosition(item);
        if (position == androidx.recyclerview.widget.RecyclerView.NO_POSITION) return null;

        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (getOrientation() == HORIZONTAL) {
            // Hold focus only at an end the row cannot move along any further.
            if (!RowLayoutManager.atEnd(position, getItemCount(), direction, rtl)) {
                return null;
            }
        } else if (content != null && content.isShown()) {
            // Decide from where the screen actually put the two views, so RTL
            // mirroring is covered.
            int[] mine = new int[2], theirs = new int[2];
            item.getLocationOnScreen(mine);
            content.getLocationOnScreen(theirs);
            // contentOnRight compares left edges on screen. Example: item at x 0 and content at x
            // 320 gives true; FOCUS_LEFT yields true and is held, FOCUS_RIGHT yields false and
            // passes.
            if (!outward(direction, theirs[0] > mine[0])) {
                return null;
            }
        } else if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
            return null;
        }

        // Keep focus where it is.
        return focused;
    }

    /**
     * True when {@code direction} is left or right and points away from the
     * content view.
     */
    public static boolean outward(int direction, boolean contentOnRight) {
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) return false;
        // The move is outward exactly when the direction's side differs from the content's side.
        return (direction == View.FOCUS_RIGHT) != contentOnRight;
    }
}
