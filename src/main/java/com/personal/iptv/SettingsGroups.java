/*
 * Regroups the settings screen into titled sections by moving the rows that already exist instead
 * of rebuilding them. apply guards applyUnsafe, which first resolves every grouped id to its row
 * while the original tree is still intact. It then finds the column under the scroll view by
 * climbing from the back view and gathers the help rows into a fresh card. Next it strips
 * everything from the column except the header and re-adds a title plus rows in GROUPS order with
 * new layout params. Last, it pads the column on wide screens. containsOther and isInside decide
 * row boundaries purely by ancestry.
 */
package com.personal.iptv;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Files the settings rows under small titled groups.
 *
 * The grouping <em>moves</em> the existing rows instead of building replacements,
 * so every id and listener the activity already wires up keeps working.
 * {@link #apply} works row by row: a row is the outermost ancestor of its setting
 * that holds no other grouped setting.
 *
 * Best-effort and wrapped: if anything goes wrong the settings page still opens,
 * ungrouped.
 */
final class SettingsGroups {

    private SettingsGroups() {}

    /**
     * The title shown above each group, by index into {@link #GROUPS}. A title is
     * placed before the first row of its group in the rebuilt column.
     */
    static final String[] TITLES = {
            "\u0627\u0644\u0639\u0631\u0636",
            "\u0627\u0644\u062a\u0634\u063a\u064a\u0644",
            "\u0627\u0644\u0639\u0627\u0626\u0644\u0629 \u0648\u0627\u0644\u0635\u0644\u0627\u0629",
            "\u0627\u0644\u062d\u0633\u0627\u0628 \u0648\u0627\u0644\u0628\u064a\u0627\u0646\u0627\u062a",
            "\u0627\u0644\u0645\u0633\u0627\u0639\u062f\u0629",
    };

    /** Which settings fall in which group — ids, so this survives re-ordering. */
    static final int[][] GROUPS = {
            {R.id.setting_start, R.id.setting_lang, R.id.setting_ui,
                    R.id.appearance_swatches, R.id.setting_fx},
            {R.id.setting_resume, R.id.setting_buffer, R.id.setting_merge,
                    R.id.setting_saver, R.id.phone_remote},
            {R.id.setting_senior, R.id.setting_prayer_on},
            {R.id.licence, R.id.manage_profiles, R.id.clear_progress},
            // The last group holds no settings of its own; the help card is appended to it.
            {},
    };

    /** The help rows, gathered into one card at the end of the last group. */
    private static final int[] HELP_ROWS = {R.id.error_log, R.id.oss, R.id.about};

    /** Never throws — settings must open even if a row has gone missing. */
    public static void apply(Activity activity) {
        // Any Throwable is logged and swallowed; nothing is rolled back, so a failure after rows
        // were detached leaves the column as it stood at that moment.
        try {
            applyUnsafe(activity);
        } catch (Throwable ignored) {
            Log.w("Settings", "grouping skipped", ignored);
        }
    }

    private static void applyUnsafe(Activity activity) {
        // The back view anchors the header, and the column is found from it; without it the page
        // is left untouched.
        View back = activity.findViewById(R.id.back);
        if (back == null) return;

        List<Integer> wanted = new ArrayList<>();
        // Grouped ids in display order. containsOther also uses this list as the set of settings a
        // row must not swallow; HELP_ROWS are not part of it.
        for (int[] g : GROUPS) for (int id : g) wanted.add(id);

        // Each setting belongs to its outermost ancestor that holds no other
        // setting — which is exactly the row it was laid out as.
        Map<Integer, View> rows = new HashMap<>();
        for (int id : wanted) {
            View v = activity.findViewById(id);
            if (v == null) continue; // an optional row the page chose not to show
            // Climbs while the parent holds no other grouped setting. Example: if setting_lang
            // sits in a label pair inside a card that also holds setting_ui, the walk stops at the
            // pair.
            while (v.getParent() instanceof ViewGroup
                    && !containsOther((ViewGroup) v.getParent(), v, wanted, activity)) {
                v = (View) v.getParent();
            }
            // Two ids can resolve to the same ancestor; the placed set removes that duplicate
            // later.
            rows.put(id, v);
        }

        // Looked up only after rows are resolved, and before anything moves, so a missing column
        // leaves the page as it was.
        ViewGroup column = headerColumn(back);
        if (column == null) return;

        float dp = activity.getResources().getDisplayMetrics().density;

        // The help rows share one card. Move them together into a new card with
        // the old card's background and padding.
        LinearLayout help = null;
        // The old card is taken to be error_log's parent. Help rows with any other parent are
        // skipped and stay where they are.
        View oldHelp = activity.findViewById(R.id.error_log);
        if (oldHelp != null && oldHelp.getParent() instanceof ViewGroup) {
            ViewGroup oldParent = (ViewGroup) oldHelp.getParent();
            help = new LinearLayout(activity);
            help.setOrientation(LinearLayout.VERTICAL);
            if (oldParent.getBackground() != null
                    && oldParent.getBackground().getConstantState() != null) {
                // newDrawable().mutate() gives the new card its own drawable, so later changes to
                // it do not reach the old card's background through shared constant state.
                help.setBackground(oldParent.getBackground().getConstantState()
                        .newDrawable().mutate());
            }
            help.setPadding(oldParent.getPaddingLeft(), oldParent.getPaddingTop(),
                    oldParent.getPaddingRight(), oldParent.getPaddingBottom());
            for (int id : HELP_ROWS) {
                View child = activity.findViewById(id);
                if (child == null || child.getParent() != oldParent) continue;
                // The row's own layout params are read before removal and handed to the new card,
                // so each help row keeps its sizing.
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                oldParent.removeView(child);
                help.addView(child, lp);
            }
        }

        // Every group's rows, in display order, with the index where each group
        // starts — so the whole column can be rebuilt in one pass.
        List<View> ordered = new ArrayList<>();
        // placed stops one row view from being added twice when several ids share an ancestor.
        Set<View> placed = new LinkedHashSet<>();
        List<Integer> groupStart = new ArrayList<>();
        for (int g = 0; g < GROUPS.length; g++) {
            // A group's start is the count of rows placed so far. Example with every row present:
            // 5, 5, 2 and 3 rows give starts 0, 5, 10 and 12, and the empty last group starts at
            // 15, where the help card goes. If there is no help card, 15 is never reached and that
            // title is never shown.
            groupStart.add(ordered.size());
            for (int id : GROUPS[g]) {
                View row = rows.get(id);
                if (row != null && placed.add(row)) {
                    ordered.add(row);
                }
            }
            // The help card is appended only to the last group, and only if at least one help row
            // was actually moved into it.
            if (g == GROUPS.length - 1 && help != null && help.getChildCount() > 0) {
                ordered.add(help);
                placed.add(help);
            }
        }

        // Detach everything we will re-add, then drop the leftover labels and
        // empty containers from the column, keeping the header.
        Map<View, ViewGroup.LayoutParams> keep = new HashMap<>();
        // Old params are kept before detaching because their margin and height feed the new params
        // below.
        for (View row : ordered) {
            keep.put(row, row.getLayoutParams());
            if (row.getParent() instanceof ViewGroup) {
                ((ViewGroup) row.getParent()).removeView(row);
            }
        }
        // Walks backwards so removals don't shift children not yet visited. The header subtree is
        // kept, as are non-empty containers, unless every child of one is itself an empty
        // container.
        for (int i = column.getChildCount() - 1; i >= 0; i--) {
            View child = column.getChildAt(i);
            if (!isInside(back, child)) {
                if (child instanceof ViewGroup
                        && ((ViewGroup) child).getChildCount() > 0
                        && !emptyColumns((ViewGroup) child)) continue;
                column.removeView(child); // page labels, empty stacks, spacers
            }
        }

        int nextGroup = 0;
        for (int i = 0; i < ordered.size(); i++) {
            // A while rather than an if: when a group has no rows, its start equals the next
            // group's start, so both titles are added here back to back.
            while (nextGroup < groupStart.size() && groupStart.get(nextGroup) == i) {
                column.addView(title(activity, TITLES[nextGroup], dp));
                nextGroup++;
            }
            View row = ordered.get(i);
            // Every row is re-added at full width and wrap-content height, whatever its old size
            // was.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ViewGroup.LayoutParams old = keep.get(row);
            if (old instanceof ViewGroup.MarginLayoutParams) {
                // The top margin is at least 10dp. At density 2 that is 20px, so an old 12px
                // margin becomes 20 and an old 32px margin stays 32.
                lp.topMargin = Math.max((int) (10 * dp),
                        ((ViewGroup.MarginLayoutParams) old).topMargin);
                // Only the help card and clear_progress keep an old fixed height. MATCH_PARENT and
                // WRAP_CONTENT are negative, so they fall back to wrap-content.
                if (row == help || row.getId() == R.id.clear_progress) {
                    lp.height = old.height > 0 ? old.height : lp.height;
                }
            } else {
                lp.topMargin = (int) (10 * dp);
            }
            column.addView(row, lp);
        }

        // On wide screens, centre the column by padding its sides.
        int screenW = activity.getResources().getConfiguration().screenWidthDp;
        // Example: at 1280dp wide and density 1.5, inset = (1280 − 860) / 2 × 1.5 = 315px per
        // side. Existing padding larger than that is kept.
        if (screenW > 900) {
            int maxColumnDp = 860;
            int inset = (int) (((screenW - maxColumnDp) / 2f) * dp);
            column.setPaddingRelative(
                    Math.max(column.getPaddingStart(), inset),
                    column.getPaddingTop(),
                    Math.max(column.getPaddingEnd(), inset),
                    column.getPaddingBottom());
        }
    }

    /** True when another grouped setting lives anywhere inside {@code candidate}. */
    private static boolean containsOther(ViewGroup candidate, View except,
                                         List<Integer> ids, Activity activity) {
        // Settings at or below except are skipped, since they already belong to the current row,
        // including the setting the climb started from. Any other grouped setting under candidate
        // makes it too big to be the row.
        for (int id : ids) {
            View child = activity.findViewById(id);
            if (child == null || isInside(child, except)) continue; // its own row down there
            if (isInside(child, candidate)) return true;
        }
        return false;
    }

    /** True when every child is itself an empty ViewGroup. */
    private static boolean emptyColumns(ViewGroup column) {
        // Also returns true with no children; the caller only calls it for containers that have at
        // least one.
        for (int i = 0; i < column.getChildCount(); i++) {
            View c = column.getChildAt(i);
            if (!(c instanceof ViewGroup) || ((ViewGroup) c).getChildCount() > 0)
                return false;
        }
        return true;
    }

    /** The vertical stack the settings rows sit in — found from the header. */
    private static ViewGroup headerColumn(View back) {
        View v = back;
        // Climbs from back until a parent's own parent is a ScrollView or NestedScrollView.
        // Returns null if no such ancestor exists.
        while (v.getParent() instanceof View) {
            View parent = (View) v.getParent();
            // The column is the direct child of the scroll view.
            if (parent.getParent() instanceof ScrollView
                    || parent.getParent() instanceof NestedScrollView) {
                return (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
            }
            v = parent;
        }
        return null;
    }

    /**
     * True when child is ancestor itself or lies below it. The walk ends when a parent is not a
     * View, as happens at the window root.
     */
    private static boolean isInside(View child, View ancestor) {
        View v = child;
        while (v != null) {
            if (v == ancestor) return true;
            v = (v.getParent() instanceof View) ? (View) v.getParent() : null;
        }
        return false;
    }

    private static TextView title(Activity a, String text, float dp) {
        TextView t = new TextView(a);
        // The title string goes through I18n.t before display; on API 28 and later the view is
        // marked as an accessibility heading.
        t.setText(I18n.t(text));
        t.setTextColor(ThemeColors.ACCENT_FG);
        t.setTextSize(14);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        int side = (int) (4 * dp);
        t.setPaddingRelative(side, (int) (22 * dp), side, (int) (2 * dp));
        if (Build.VERSION.SDK_INT >= 28) t.setAccessibilityHeading(true);
        return t;
    }
}
