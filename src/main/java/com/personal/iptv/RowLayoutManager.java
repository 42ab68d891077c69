/*
 * Horizontal layout manager for a row of cards that stops D-pad focus leaving the row sideways at
 * either end. onInterceptFocusSearch finds the card's adapter position and asks atEnd() whether
 * the move would leave the row. If so it returns the focused view, which keeps focus there; null
 * lets the normal focus search run.
 */
package com.personal.iptv;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// Horizontal shelf/row that holds D-pad focus at its ends: LEFT/RIGHT on the
// first/last card keeps focus on that card instead of letting the focus
// search jump out of the row sideways. Other directions are left alone.
final class RowLayoutManager extends LinearLayoutManager {

	public RowLayoutManager(Context c) { super(c, HORIZONTAL, false); }

	@Override
	public View onInterceptFocusSearch(View focused, int direction) {
		// Any lookup that fails returns null, so the default focus search decides.
		if (focused == null) return null;
		View itemView = findContainingItemView(focused);
		if (itemView == null) return null;
		int position = getPosition(itemView);
		if (position == RecyclerView.NO_POSITION) return null;
		return atEnd(position, getItemCount(), direction,
				getLayoutDirection()
						== View.LAYOUT_DIRECTION_RTL) ? focused : null;
	}

	/**
	 * True when focus sits on the end of the row that a horizontal direction
	 * moves toward — RTL-aware: under RTL, moving right heads to position 0.
	 * Kept apart from the view path so the rule can be tested without a
	 * RecyclerView.
	 */
	public static boolean atEnd(int position, int itemCount,
								int direction, boolean rtl) {
		if (direction != View.FOCUS_LEFT && direction != View.FOCUS_RIGHT) {
			return false;
		}
		// Example: five items, FOCUS_RIGHT, LTR gives (true != false), so position 4 is an end;
		// under RTL the test flips to position <= 0. An empty row counts as at the end.
		return (direction == View.FOCUS_RIGHT != rtl)
				? position >= itemCount - 1 : position <= 0;
	}
}
