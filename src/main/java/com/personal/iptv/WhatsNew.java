/*
 * Shows a one-time "what's new" tour as a chain of AlertDialogs, with one dialog for each row of
 * STEPS. maybeShow is the entry point. It returns early when the activity is going away or when
 * the stored marker already equals VERSION, and otherwise builds page 0. Each Next press builds
 * the following page as a fresh dialog. Only finish writes the marker, and only two paths reach
 * it: the last page's positive button, or Skip through DialogClickRouter selector 4. A tour
 * abandoned midway therefore starts again from page 0 next time.
 */
package com.personal.iptv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * إظهار «الجديد» عند أول تشغيل بعد التحديث (مرة واحدة لكل إصدار).
 */
final class WhatsNew {

    /**
     * Compared by string equality with the stored marker, so any change to this value, not only an
     * increase, makes the tour show once more for every user.
     */
    static final String VERSION = "7.0";

    /**
     * Preference key that holds the last VERSION whose tour was completed or skipped; it is absent
     * until then.
     */
    private static final String PREF_KEY = "whats_new_seen";

    /**
     * Each row is one page: index 0 is the title and index 1 the body, both passed through I18n.t.
     * The row count also sets the number of progress dots and which page counts as last.
     */
    private static final String[][] STEPS = new String[][]{
            {"اسم جديد: صحبتنا",
             "التطبيق بقى اسمه «صحبتنا»، بشكل جديد بالكهرماني. حساباتك ومفضلتك وسجل مشاهدتك زي ما هي."},
            {"وضع فاتح وداكن",
             "من الإعدادات ← المظهر اختر داكن أو فاتح أو حسب الجهاز، ومعاه لون التمييز اللي يعجبك."},
            {"تحديد أوضح بالريموت",
             "الفيلم المحدد بيتلوّن شريط اسمه بالكهرماني، والأزرار والقوائم بقت أوضح على التلفزيون والموبايل."}
    };

    private WhatsNew() {
    }

    public static void maybeShow(Activity activity) {
        // Prevents building a dialog on an activity that is finishing or destroyed, where the
        // dialog window cannot be attached.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (seen(activity)) {
            return;
        }
        showStep(activity, 0);
    }

    public static boolean seen(Context context) {
        // A missing key yields null, and VERSION.equals(null) is false, so a fresh install or a
        // reset counts as unseen.
        return VERSION.equals(prefs(context).getString(PREF_KEY, null));
    }

    private static SharedPreferences prefs(Context context) {
        // Always goes through the application context, so every activity reads and writes the same
        // preference file.
        return context.getApplicationContext().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    private static void finish(Activity activity) {
        // apply() writes to disk asynchronously, but the in-memory preferences hold the new value
        // at once, so a seen check straight after returns true.
        prefs(activity).edit().putString(PREF_KEY, VERSION).apply();
    }

    /** Test helper — resets the "seen" flag so the what's-new steps re-show. */
    public static void resetForTest(Context context) {
        // After removal, seen returns false and the next maybeShow starts again from page 0.
        prefs(context).edit().remove(PREF_KEY).apply();
    }

    /**
     * step must lie between 0 and STEPS.length minus one. The activity check is repeated here
     * because this method also runs from a button press after the previous dialog has closed.
     */
    private static void showStep(Activity activity, int step) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Sizes are dp values multiplied by density and truncated; at density 1.5 the side padding
        // is 36 px, the top padding 27 px and the gap 6 px.
        int hp = (int) (24 * density);
        int gap = (int) (4 * density);
        layout.setPadding(hp, (int) (18 * density), hp, gap);

        TextView title = new TextView(activity);
        title.setText(I18n.t(STEPS[step][0]));
        title.setTextColor(ThemeColors.FG);
        title.setTextSize(20);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        layout.addView(title);

        TextView body = new TextView(activity);
        body.setText(I18n.t(STEPS[step][1]));
        body.setTextColor(ThemeColors.FG2);
        body.setTextSize(15);
        body.setLineSpacing(4 * density, 1f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bodyLp.topMargin = (int) (10 * density);
        layout.addView(body, bodyLp);

        LinearLayout dots = new LinearLayout(activity);
        dots.setOrientation(LinearLayout.HORIZONTAL);
        dots.setGravity(Gravity.CENTER);
        // One 8 dp dot per page, with the current page's dot in the accent colour. With three
        // pages at density 2, each dot is 16 px with 8 px on each side, so the row is 96 px wide.
        for (int i = 0; i < STEPS.length; i++) {
            View dot = new View(activity);
            GradientDrawable gd = new GradientDrawable();
            gd.setShape(GradientDrawable.OVAL);
            gd.setColor(i == step ? ThemeColors.ACCENT : ThemeColors.LINE);
            dot.setBackground(gd);
            int s = (int) (8 * density);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
            lp.setMargins(gap, 0, gap, 0);
            dots.addView(dot, lp);
        }
        LinearLayout.LayoutParams dotsLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dotsLp.topMargin = (int) (16 * density);
        dotsLp.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(dots, dotsLp);

        // Decides both the positive button label and whether pressing it finishes the tour or
        // opens the next page.
        boolean last = step == STEPS.length - 1;
        // Not cancelable by back or by an outside touch, so the two buttons are the only way out.
        // Both dismiss this dialog, and Skip marks the tour seen through DialogClickRouter
        // selector 4.
        AlertDialog dialog = new AlertDialog.Builder(activity, AppResources.style.Dialog6Screens)
                .setView(layout)
                .setCancelable(false)
                .setNegativeButton(I18n.t("تخطي"), new DialogClickRouter(activity, 4))
                .setPositiveButton(I18n.t(last ? "ابدأ" : "التالي"), (d, w) -> {
                    if (last) {
                        finish(activity);
                    } else {
                        // From page 2 of 3 this opens page 3 with last set to true, and that
                        // page's button then calls finish.
                        showStep(activity, step + 1);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        if (dialog.getWindow() != null) {
            // Runs only when the dialog has a window; the decor view is handed to CenterFix after
            // show.
            CenterFix.watch(dialog.getWindow().getDecorView());
        }
    }

    /** تخطي الجولة دفعة واحدة. */
    public static void onSkip(Activity activity, DialogInterface dialog, int which) {
        // Ignores dialog and which; the parameters only match the DialogClickRouter call shape.
        finish(activity);
    }
}
