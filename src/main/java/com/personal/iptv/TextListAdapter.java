/*
 * Shows items as text rows with an optional count badge and one selected row. Items are copied
 * into an internal list. The label and badge callbacks supply each row's text, and a click moves
 * the selection, requests redraws of the old and new rows, and then runs the click callback. Rows
 * and their rounded backgrounds are built in code: focus draws an outline, and the row width
 * depends on the list's orientation.
 */
package com.personal.iptv;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class TextListAdapter<T> extends RecyclerView.Adapter<TextListAdapter.Holder> {

    /**
     * Used for both the row text and the badge; a badge that returns null or empty hides the count
     * view.
     */
    public interface Label<T> { String get(T item); }
    public interface Click<T> { void run(T item); }

    private final List<T> items = new ArrayList<>();
    /**
     * Position of the highlighted row; setItems resets it to 0, so the first row is highlighted
     * after each reload.
     */
    private int sel = 0;

    /**
     * badge is null when the two-argument constructor is used.
     */
    private final Label<T> label, badge;
    private final Click<T> click;

    public TextListAdapter(Label<T> label, Click<T> click) {
        this(label, null, click);
    }

    public TextListAdapter(Label<T> label, Label<T> badge, Click<T> click) {
        this.label = label;
        this.badge = badge;
        this.click = click;
    }

    /**
     * A 100 dp radius on the 18 dp tall badge gives a full capsule. A selected row gets a fixed
     * translucent fill, others get SURFACE2.
     */
    private static GradientDrawable countBadge(android.content.Context ctx,
                                               boolean selected) {
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(100 * ctx.getResources().getDisplayMetrics().density);
        g.setColor(selected ? 0x261A1200 : ThemeColors.SURFACE2);
        return g;
    }

    /**
     * Four states: selected and focused gets accent with a 2 dp FG outline; selected gets accent;
     * focused gets SURFACE2 with a brand-accent outline; otherwise the background is transparent
     * (color 0).
     */
    private static GradientDrawable pill(android.content.Context ctx,
                                         boolean selected, boolean focused) {
        float d = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(4 * d);
        if (selected) {
            g.setColor(ThemeColors.ACCENT);
            if (focused) g.setStroke((int) (2 * d), ThemeColors.FG);
        } else if (focused) {
            g.setColor(ThemeColors.SURFACE2);
            g.setStroke((int) (2 * d), Brand.accentArgb(ctx));
        } else {
            g.setColor(0);
        }
        return g;
    }

    @Override public int getItemCount() { return items.size(); }

    public List<T> items() {
        // Returns a copy, so callers can change the contents only through setItems.
        return new java.util.ArrayList<>(items);
    }

    public void setItems(List<T> newItems) {
        items.clear();
        // The caller's list is copied, and later changes to it don't reach the adapter.
        items.addAll(newItems);
        sel = 0;
        notifyDataSetChanged();
    }

    @Override public void onBindViewHolder(Holder h, int position) {
        T item = items.get(position);
        android.content.Context ctx = h.row.getContext();
        boolean active = position == sel;
        h.text.setText(label.get(item));
        h.text.setTextColor(active ? ThemeColors.ACCENT_INK : ThemeColors.FG2);
        // Binding always draws the unfocused state; the focus listener below redraws when focus
        // changes.
        h.row.setBackground(pill(ctx, active, false));
        String badgeText = badge == null ? null : badge.get(item);
        if (badgeText == null || badgeText.isEmpty()) {
            h.count.setVisibility(View.GONE);
        } else {
            h.count.setText(badgeText);
            h.count.setBackground(countBadge(ctx, active));
            h.count.setTextColor(active ? ThemeColors.ACCENT_INK : ThemeColors.FG);
            h.count.setVisibility(View.VISIBLE);
        }
        h.row.setOnFocusChangeListener((v, hasFocus) -> {
            // The position is read when the event fires rather than captured at bind time, because
            // rows can move after binding.
            int idx = h.getBindingAdapterPosition();
            v.setBackground(pill(ctx, idx == sel, hasFocus));
            if (hasFocus) Motion.haptic(v);
        });
        h.row.setOnClickListener(v -> {
            int prev = sel;
            // getBindingAdapterPosition can return NO_POSITION (-1), hence the checks before
            // notifying.
            sel = h.getBindingAdapterPosition();
            if (prev >= 0) notifyItemChanged(prev);
            if (sel >= 0) notifyItemChanged(sel);
            // Runs with the item captured at bind time, after the redraw requests.
            click.run(item);
        });
    }

    /**
     * Row layout: the text takes all remaining width through weight 1, and the badge sits at the
     * end. Sizes are converted from dp with the display density.
     */
    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        float d = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int px = (int) (14 * d);
        int py = (int) (12 * d);
        row.setPadding(px, py, px, py);
        row.setFocusable(true);
        row.setClickable(true);

        TextView text = new TextView(parent.getContext());
        text.setTextSize(15);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        row.addView(text, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView count = new TextView(parent.getContext());
        count.setTextSize(12);
        count.setTypeface(count.getTypeface(), Typeface.BOLD);
        count.setTextColor(ThemeColors.FG);
        count.setGravity(Gravity.CENTER);
        // Both the TextView and View minimums are set, so the badge is at least 18 dp wide, which
        // makes it round when it holds a single digit.
        count.setMinWidth((int) (18 * d));
        count.setMinimumWidth((int) (18 * d));
        count.setHeight((int) (18 * d));
        int cp = (int) (6 * d);
        count.setPadding(cp, 0, cp, 0);
        count.setVisibility(View.GONE);
        LinearLayout.LayoutParams countLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) (18 * d));
        countLp.setMarginStart((int) (8 * d));
        row.addView(count, countLp);

        // Rows wrap their width in horizontal lists and fill it in vertical ones.
        boolean horizontal = parent instanceof RecyclerView
                && ((RecyclerView) parent).getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) ((RecyclerView) parent).getLayoutManager()).getOrientation()
                        == LinearLayoutManager.HORIZONTAL;
        // The outer margins reuse the badge's 6 dp side padding, with 4 dp above and below.
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                horizontal ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int my = (int) (4 * d);
        lp.setMargins(cp, my, cp, my);
        row.setLayoutParams(lp);

        return new Holder(row, text, count);
    }

    /**
     * Keeps the row and its two text views so binding needs no view lookups.
     */
    public static final class Holder extends RecyclerView.ViewHolder {
        final LinearLayout row;
        final TextView text, count;

        public Holder(LinearLayout row, TextView text, TextView count) {
            super(row);
            this.row = row;
            this.text = text;
            this.count = count;
        }
    }
}
