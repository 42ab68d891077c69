/*
 * Grid layout manager whose onInterceptFocusSearch returns the focused view to swallow a D-pad
 * move, or null to let RecyclerView's normal search run. The static helpers lastRow and neighbour
 * find row edges from the adapter position and span layout params alone, without looking at the
 * laid-out neighbours. The optional side view is the only target focus may leave toward sideways.
 */
package com.personal.iptv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps D-pad focus inside the grid at its edges: DOWN from the last row is
 * swallowed, and LEFT/RIGHT at a row edge are swallowed unless the visible
 * side view lies in that direction.
 */
final class GridFocusLayoutManager extends GridLayoutManager {
    private final View side;

    public GridFocusLayoutManager(Context ctx, int spans, View side) {
        super(ctx, spans);
        this.side = side;
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        // Null focus means focus is entering the grid, so the default entry point is used.
        if (focused == null) return null;  // first focus into the grid: default entry
        if (direction == View.FOCUS_DOWN) {
            View originCard = findContainingItemView(focused);
            if (originCard == null) return null;
            int pos = getPosition(originCard);
            if (pos == RecyclerView.NO_POSITION) return null;
            LayoutParams lp = (LayoutParams) originCard.getLayoutParams();
            // Returning the focused view keeps focus where it is, so DOWN from the last row goes
            // nowhere.
            return lastRow(pos, getItemCount(), lp.getSpanIndex(), lp.getSpanSize(), getSpanCount())
                    ? focused : null;
        }
        if (direction != View.FOCUS_RIGHT && direction != View.FOCUS_LEFT) return null;
        View originCard = findContainingItemView(focused);
        if (originCard == null) return null;
        int pos = getPosition(originCard);
        if (pos == RecyclerView.NO_POSITION) return null;
        LayoutParams lp = (LayoutParams) originCard.getLayoutParams();
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int neighbour = neighbour(pos, getItemCount(), lp.getSpanIndex(), lp.getSpanSize(),
                getSpanCount(), direction, rtl);
        // A neighbour exists in the row, so the normal search moves to it.
        if (neighbour >= 0) return null;
        // At a row edge: let focus out only toward the side view.
        if (side != null && side.getVisibility() == View.VISIBLE && side.isShown()) {
            int[] mine = new int[2];
            int[] theirs = new int[2];
            originCard.getLocationOnScreen(mine);
            side.getLocationOnScreen(theirs);
            boolean goingRight = direction == View.FOCUS_RIGHT;
            // Focus may leave only when the side view's screen x lies in the pressed direction:
            // going right with the side view further right returns null and lets the search reach
            // it; otherwise the move is swallowed.
            if (goingRight == (theirs[0] > mine[0])) return null;
        }
        return focused;
    }

    /** Whether the cell at pos sits in the grid's last row. */
    public static boolean lastRow(int pos, int count, int spanIndex, int spanSize, int spanCount) {
        // Adds the cells left in this row after pos and checks them against the count: with 4
        // spans and 10 items, pos 8 at span 0 gives 8+1+3 = 12 >= 10, so it is the last row, while
        // pos 5 at span 1 gives 5+1+2 = 8, so it is not.
        return pos + 1 + (spanCount - spanIndex - spanSize) >= count;
    }

    /** Position of the item directly beside pos in the given horizontal
     *  direction, -1 at a row edge, -2 for a non-horizontal direction. */
    public static int neighbour(int pos, int count, int spanIndex, int spanSize, int spanCount,
                         int direction, boolean rtl) {
        // -2 marks a vertical or other direction, which only needs to be non-negative-safe here
        // because callers reach this only for LEFT or RIGHT.
        if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) return -2;
        // rtl swaps which physical direction moves forward through the positions.
        boolean rightward = direction == View.FOCUS_RIGHT;  // (LEFT ⇒ !rightward)
        // Moving forward through positions means RIGHT in left-to-right layouts and LEFT in
        // right-to-left ones.
        if (rightward != rtl) {
            // Forward works only if the cell does not end at the last span and a next item exists:
            // span index 2, size 1, 4 spans, pos 6 of 10 gives 7.
            return spanIndex + spanSize < spanCount && pos + 1 < count ? pos + 1 : -1;
        }
        // Backward works only if the cell is not in the first span and is not position 0.
        return spanIndex > 0 && pos > 0 ? pos - 1 : -1;
    }
}
