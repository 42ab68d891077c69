/*
 * Builds a modal dialog for reordering favorites. It loads the already sorted favorites from
 * FavoriteStore and keeps their keys in one mutable list. It renders one row per key, each with
 * top, up and down buttons. An accepted move edits that list in place with move, saves a copy as
 * the stored order and reruns the same row-building closure, which then refocuses and scrolls to
 * the moved row. The neutral button clears the stored order instead, and dismissing the dialog in
 * any way runs the caller's callback.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class FavoriteOrderDialog {
    private FavoriteOrderDialog() {
    }

    public static void show(Activity activity, Runnable onChanged) {
        FavoriteStore favorites = new FavoriteStore(activity);
        List<Models.MediaEntry> entries = XtreamClient.resolveAll(favorites.all());
        // currentOrder is the single list that every row's click handler edits. It starts in the
        // stored order because all() has already sorted the favorites.
        ArrayList<String> currentOrder = new ArrayList<>();
        for (Models.MediaEntry entry : entries) {
            currentOrder.add(entry.key());
        }

        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(rows);

        TextView hint = new TextView(activity);
        hint.setText(I18n.t("استخدم ▲ ▼ لتحريك العنصر، أو زر السهم فوق الخط لنقله إلى أول القائمة"));
        hint.setTextColor(ThemeColors.MUTED);
        hint.setTextSize(13f);
        // Pixel sizes are dp values times density, so 20dp at density 2.0 gives 40 pixels.
        int pad = (int) (20f * density);
        hint.setPadding(pad, (int) (6f * density), pad, (int) (8f * density));

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(hint);
        // The list gets the smaller of 55% of the screen height and 480dp. For example, 1920
        // pixels at density 2.0 gives min(1056, 960) = 960 pixels.
        container.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) Math.min(activity.getResources().getDisplayMetrics().heightPixels * 0.55, 480f * density)
        ));

        // Maps each key to its entry for the row builder. If two entries share a key, the later
        // one wins.
        HashMap<String, Models.MediaEntry> byKey = new HashMap<>();
        for (Models.MediaEntry entry : entries) {
            byKey.put(entry.key(), entry);
        }

        // Single-slot arrays let the lambdas share and reassign values. rebuildHolder lets button
        // handlers rerun the rebuild closure that they are themselves part of. focusedKey holds
        // the moved key in [0] and a button direction in [1] for the next rebuild to refocus.
        Runnable[] rebuildHolder = new Runnable[1];
        String[] focusedKey = new String[2];
        rebuildHolder[0] = buildRows(rows, currentOrder, byKey, activity, density, favorites, focusedKey, rebuildHolder, scrollView);
        // The first render finds focusedKey[0] still null, so it neither focuses nor scrolls.
        rebuildHolder[0].run();

        new AlertDialog.Builder(activity, AppResources.style.Dialog6Screens)
                .setTitle(I18n.t("ترتيب المفضلة"))
                .setView(container)
                .setPositiveButton(I18n.t("تم"), null)
                .setNeutralButton(I18n.t("ترتيب حسب الإضافة"), (dialog, which) -> {
                    // Clearing the stored order makes every favorite fall back to
                    // its added-timestamp, oldest first.
                    favorites.setOrder(new ArrayList<>());
                })
                .setOnDismissListener(dialog -> onChanged.run())
                .create()
                .show();
    }

    private static Runnable buildRows(
            LinearLayout rows,
            ArrayList<String> order,
            HashMap<String, Models.MediaEntry> byKey,
            Activity activity,
            float density,
            FavoriteStore favorites,
            String[] focusedKey,
            Runnable[] rebuildHolder,
            ScrollView scrollView
    ) {
        // Every rebuild discards all row views and recreates them from order, so the rows always
        // match the list's current contents.
        return () -> {
            rows.removeAllViews();
            for (int position = 0; position < order.size(); position++) {
                Models.MediaEntry entry = byKey.get(order.get(position));
                // A key without a resolved entry gets no row, but numbering still uses position,
                // so the shown numbers skip that slot.
                if (entry == null) {
                    continue;
                }
                String key = order.get(position);
                // The click handler captures this copy of the index. It stays correct only until
                // the next rebuild, which is why every successful move rebuilds.
                int rowPosition = position;

                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int rowPad = (int) (12f * density);
                row.setPadding(rowPad, (int) (4f * density), rowPad, (int) (4f * density));

                TextView number = new TextView(activity);
                number.setText(String.valueOf(position + 1));
                number.setTextColor(ThemeColors.MUTED);
                number.setGravity(Gravity.CENTER);
                row.addView(number, new LinearLayout.LayoutParams((int) (26f * density), ViewGroup.LayoutParams.WRAP_CONTENT));

                ImageView icon = new ImageView(activity);
                icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Context appContext = activity.getApplicationContext();
                com.bumptech.glide.Glide.with(appContext)
                        .load(entry.imageUrl)
                        .placeholder(AppResources.drawable.ic_tv)
                        .error(AppResources.drawable.ic_tv)
                        .into(icon);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams((int) (34f * density), (int) (34f * density));
                iconParams.setMarginEnd((int) (8f * density));
                row.addView(icon, iconParams);

                TextView name = new TextView(activity);
                name.setText(entry.name);
                name.setTextColor(ThemeColors.FG);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

                String[] directions = new String[]{"top", "up", "down"};
                for (String direction : directions) {
                    ImageButton button = new ImageButton(activity);
                    // Up and down reuse ic_next, rotated -90 or 90 degrees.
                    button.setImageResource("top".equals(direction) ? AppResources.drawable.ic_totop : AppResources.drawable.ic_next);
                    if (!"top".equals(direction)) {
                        button.setRotation("up".equals(direction) ? -90f : 90f);
                    }
                    button.setColorFilter(ThemeColors.FG);
                    button.setBackgroundResource(AppResources.drawable.nav_button);
                    button.setContentDescription(I18n.t("top".equals(direction) ? "إلى أول القائمة" : ("up".equals(direction) ? "لفوق" : "لتحت")));
                    button.setFocusable(true);
                    button.setOnClickListener(v -> {
                        // move returns the same index when nothing moved, for example up or top on
                        // row 0, or down on the last row. No save and no rebuild happen then.
                        int moved = move(order, rowPosition, direction);
                        if (moved == rowPosition) {
                            return;
                        }
                        // A new list is passed, so the stored order is a snapshot. This overload
                        // also stamps the current time and calls Sync.soon on every move.
                        favorites.setOrder(new ArrayList<>(order));
                        focusedKey[0] = key;
                        // After a top move the row sits at index 0, and focus goes to its up
                        // button rather than its top button.
                        focusedKey[1] = "top".equals(direction) ? "up" : direction;
                        rebuildHolder[0].run();
                    });
                    // The "key|direction" tag is what the refocus lookup after a rebuild matches
                    // against.
                    button.setTag(key + "|" + direction);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int) (40f * density), (int) (40f * density));
                    buttonParams.setMarginStart((int) (4f * density));
                    row.addView(button, buttonParams);
                }
                rows.addView(row);
            }

            if (focusedKey[0] != null) {
                View toFocus = rows.findViewWithTag(focusedKey[0] + "|" + focusedKey[1]);
                if (toFocus != null) {
                    // Posting defers focus and scrolling to a later pass of the UI thread, after
                    // the rebuilt rows have been added.
                    toFocus.post(() -> scrollToRow(toFocus, scrollView));
                }
            }
        };
    }

    private static void scrollToRow(View button, ScrollView scrollView) {
        button.requestFocus();
        View row = (View) button.getParent();
        // Scrolls so the row's top sits half a viewport below the visible top, clamped at 0. For
        // example, a row top of 900 in a 600-pixel view gives 600.
        int target = Math.max(0, row.getTop() - scrollView.getHeight() / 2);
        scrollView.smoothScrollTo(0, target);
    }

    /**
     * Moves one key in place by removing it and reinserting it at the target index, and returns
     * where it landed. Any direction other than "top" or "up" counts as down. For example, [a,b,c]
     * with position 2 and "top" removes c and inserts it at 0, giving [c,a,b] and returning 0.
     */
    public static int move(List<String> order, int position, String direction) {
        int target;
        if ("top".equals(direction)) {
            target = 0;
        } else if ("up".equals(direction)) {
            target = Math.max(0, position - 1);
        } else {
            target = Math.min(order.size() - 1, position + 1);
        }
        // Also guards an out-of-range position. On an empty list, down computes a target of -1,
        // and this check returns before remove is called.
        if (target == position || position < 0 || position >= order.size()) {
            return position;
        }
        order.add(target, order.remove(position));
        return target;
    }
}
