/*
 * Shows a single short text banner at the top of an activity's content view, which removes itself
 * after eight seconds. show always removes the earlier banner first, and the pending auto-hide
 * task and a weak reference to the view are kept in statics that hide clears. Everything runs on
 * the main looper.
 */
package com.personal.iptv;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

final class PrayerBanner {

    private static final long AUTO_HIDE_MS = 8000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak, so a banner left in a destroyed activity does not keep that activity alive.
     */
    private static WeakReference<TextView> currentRef;
    private static Runnable hideRunnable;

    private PrayerBanner() {}

    static void show(Activity activity, String text) {
        // Does nothing for a null or finishing activity or null text, and also when the activity
        // has no content view.
        if (activity == null || activity.isFinishing() || text == null) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        // Cancels the old auto-hide task and removes the old view before a new banner is added.
        hide();

        TextView tv = new TextView(activity);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(14);
        tv.setPadding(dp(activity, 14), dp(activity, 8), dp(activity, 14), dp(activity, 8));
        // Not focusable or clickable, so it never takes remote or touch focus from the screen
        // below.
        tv.setFocusable(false);
        tv.setFocusableInTouchMode(false);
        tv.setClickable(false);
        tv.setElevation(dp(activity, 6));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        // An alpha of 217 out of 255 is about 85 % opaque.
        bg.setColor(Color.argb(217, 20, 24, 28));
        bg.setCornerRadius(dp(activity, 18));
        tv.setBackground(bg);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // START under RTL and END under LTR both resolve to the right-hand edge of the content
        // frame.
        int gravity = Gravity.TOP | (content.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? Gravity.START : Gravity.END);
        lp.gravity = gravity;
        lp.topMargin = lp.leftMargin = lp.rightMargin = dp(activity, 16);
        content.addView(tv, lp);
        currentRef = new WeakReference<>(tv);

        hideRunnable = () -> {
            // Reads currentRef when it runs, not when it is posted; because show calls hide first,
            // an earlier banner's task has already been removed.
            TextView v = currentRef == null ? null : currentRef.get();
            if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
            currentRef = null;
        };
        handler.postDelayed(hideRunnable, AUTO_HIDE_MS);
    }

    static void hide() {
        TextView v = currentRef == null ? null : currentRef.get();
        if (hideRunnable != null) handler.removeCallbacks(hideRunnable);
        currentRef = null;
        if (v != null && v.getParent() != null) ((ViewGroup) v.getParent()).removeView(v);
    }

    private static int dp(Activity a, int dp) {
        // Truncates toward zero: at density 1.5, 14 dp gives 21 px, and at density 1.33, 8 dp
        // gives 10 px.
        return (int) (dp * a.getResources().getDisplayMetrics().density);
    }
}
