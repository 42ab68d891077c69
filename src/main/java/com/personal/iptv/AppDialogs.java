/*
 * Builds the app's small modal dialogs on an Activity: an error and performance log viewer and a
 * watch-history picker, plus a cache reset that confirms with a toast and a version lookup that
 * returns a string. Each dialog is built fresh on every call from the current state of ErrorLog,
 * HistoryStore and Kids. Nothing refreshes while a dialog is open, so the error dialog's clear
 * button reopens the dialog to show the emptied log. Sizes are converted from dp using the display
 * density, and all user-facing text goes through I18n.t.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Small dialogs and helpers: error log, watch history, cache reset and the app version. */
final class AppDialogs {
    private AppDialogs() {}

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse; for example,
     * "#FF0000" yields opaque red.
     */
    public static int color(String hex) { return Color.parseColor(hex); }

    public static void errors(final Activity activity) {
        // Density turns dp into pixels: at a density of 2.0, the 22 dp side padding becomes 44 px
        // and the 300 dp log area becomes 600 px.
        float d = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int ph = (int) (22 * d), pv = (int) (8 * d);
        box.setPadding(ph, pv, ph, pv);

        // Performance counters, rendered once when the dialog opens.
        TextView perf = new TextView(activity);
        perf.setText(ErrorLog.perfLine());
        perf.setTextColor(ThemeColors.MUTED);
        perf.setTextSize(13);
        box.addView(perf);

        // An empty log shows a muted placeholder; otherwise the lines are joined with newlines in
        // the order ErrorLog.lines returns them.
        List<String> errs = ErrorLog.lines();
        TextView body = new TextView(activity);
        body.setText(errs.isEmpty() ? I18n.t("\u0644\u0627 \u062a\u0648\u062c\u062f \u0623\u062e\u0637\u0627\u0621") : TextUtils.join("\n", errs));
        body.setTextColor(errs.isEmpty() ? ThemeColors.MUTED : ThemeColors.FG);
        body.setTextSize(12);
        body.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        body.setGravity(Gravity.START);
        body.setPadding(0, (int) (10 * d), 0, 0);
        body.setLineSpacing(4 * d, 1f);
        // The log sits in a ScrollView of fixed 300 dp height, so a long log scrolls inside the
        // dialog instead of stretching it.
        ScrollView sc = new ScrollView(activity);
        sc.addView(body);
        box.addView(sc, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (300 * d)));
        new AlertDialog.Builder(activity, R.style.Dialog6Screens)
                .setTitle(I18n.t("\u0633\u062c\u0644 \u0627\u0644\u0623\u062e\u0637\u0627\u0621"))
                .setView(box)
                .setNeutralButton(I18n.t("\u0645\u0633\u062d"), (d2, w) -> {
                    // Clearing and then calling errors again opens a new dialog built from the
                    // now-empty log, while the button press dismisses the old one.
                    ErrorLog.clear();
                    errors(activity);
                })
                .setPositiveButton(I18n.t("\u0625\u063a\u0644\u0627\u0642"), null)
                .show();
    }

    /** Picking an entry replays it through [Launcher.replay] with [client]; [reload], if given,
     *  runs after the history has been cleared. */
    public static void history(final Activity activity, final XtreamClient client, final Runnable reload) {
        final HistoryStore store = new HistoryStore(activity);
        final boolean kid = Kids.on(activity);
        // The click handler indexes this filtered copy, so row positions and entries stay aligned
        // even when kid mode hides some stored items.
        final ArrayList<HistoryStore.Entry> entries = new ArrayList<>();
        for (HistoryStore.Entry e : store.all()) {
            if (kid && !Kids.item(e.item)) continue; // Kids lock — only child-safe entries are shown
            entries.add(e);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(activity, R.style.Dialog6Screens)
                .setTitle(I18n.t("\u0633\u062c\u0644 \u0627\u0644\u0645\u0634\u0627\u0647\u062f\u0629"));
        // With nothing to show, the dialog offers only a message and a close button, and no clear
        // action.
        if (entries.isEmpty()) {
            b.setMessage(I18n.t("\u0644\u0645 \u062a\u0634\u0627\u0647\u062f \u0623\u064a \u0634\u064a\u0621 \u0628\u0639\u062f"))
                    .setPositiveButton(I18n.t("\u0625\u063a\u0644\u0627\u0642"), null)
                    .show();
            return;
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            // Each row is the item name, a dot separator, and the relative time from
            // HistoryStore.ago; for example, a name followed by its age text.
            names[i] = entries.get(i).item.name + "   \u00b7   " + HistoryStore.ago(entries.get(i).at);
        }
        // A tap replays the chosen entry's item with the client passed in; which is a position in
        // entries, not in store.all().
        b.setItems(names, (d, which) -> Launcher.replay(activity, client, entries.get(which).item))
         .setNeutralButton(I18n.t("\u0645\u0633\u062d \u0627\u0644\u0633\u062c\u0644"), (d, w) -> {
            // Clearing wipes the whole store, including entries the kids filter hid; reload is
            // optional and is skipped when null.
            store.clear();
            Toast.makeText(activity, I18n.t("\u062a\u0645 \u0645\u0633\u062d \u0627\u0644\u0633\u062c\u0644"), Toast.LENGTH_SHORT).show();
            if (reload != null) reload.run();
         })
         .setPositiveButton(I18n.t("\u0625\u063a\u0644\u0627\u0642"), null)
         .show();
    }

    /** Drops the in-memory catalog, EPG, kids-name and merge caches plus the sync metadata,
     *  then confirms with a toast. */
    public static void clearCache(Activity activity) {
        // Each cache is dropped independently, and nothing in this method reloads them.
        HomeShelves.clearCatalog();
        EpgFeed.clear();
        Kids.NAMES.clear();
        XtreamClient.clearMergeCache();
        Sync.clearMeta(activity);
        Toast.makeText(activity, I18n.t("\u062a\u0645 \u0645\u0633\u062d \u0627\u0644\u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0645\u0624\u0642\u062a\u0629"),
                Toast.LENGTH_SHORT).show();
    }

    /** Installed package's versionName; blank if the lookup fails. */
    public static String version(Activity activity) {
        // Any failure falls back to an empty string, so callers get no exception; versionName
        // itself can still be null if the package declares none.
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
