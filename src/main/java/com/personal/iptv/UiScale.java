/*
 * Computes and applies an overriding display density so the UI scales. On a TV the short side maps
 * to 768 dp; elsewhere the density stays the device's own. Both are multiplied by the user's
 * stored setting. apply rewrites the Configuration, and densityFor is the pure calculation it
 * uses.
 */
package com.personal.iptv;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

final class UiScale {

    private UiScale() { }

    /**
     * All choices lie inside the 0.7 to 1.6 range that userMult accepts.
     */
    static final float[] CHOICES = {0.85f, 1.0f, 1.15f, 1.3f};

    static volatile boolean changed;

    public static boolean tv(Context ctx) {
        android.app.UiModeManager um = (android.app.UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE);
        return um != null && um.getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static float userMult(Context ctx) {
        float m = ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getFloat("ui_scale", 1.0f);
        // A stored value outside 0.7 to 1.6 falls back to 1.0.
        return m >= 0.7f && m <= 1.6f ? m : 1.0f;
    }

    /**
     * Leaves the configuration unchanged when densityFor returns 0. Otherwise it scales the dp
     * sizes by fb/d, so pixel sizes stay the same: fb 320 and d 240 turn 960 dp into 1280 dp.
     */
    public static void apply(Context ctx, Configuration c) {
        try {
            DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            int fb = c.densityDpi != 0 ? c.densityDpi : dm.densityDpi;
            int wp = Math.round(c.screenWidthDp  * fb / 160f);
            int hp = Math.round(c.screenHeightDp * fb / 160f);
            // Uses the display metrics when the configuration gives no usable dp sizes.
            if (wp <= 0 || hp <= 0) { wp = dm.widthPixels; hp = dm.heightPixels; }
            int d = densityFor(tv(ctx), wp, hp, fb, userMult(ctx));
            if (d == 0) return;
            float k = fb / (float) d;
            c.densityDpi = d;
            c.screenWidthDp = Math.round(c.screenWidthDp * k);
            c.screenHeightDp = Math.round(c.screenHeightDp * k);
            c.smallestScreenWidthDp = Math.round(c.smallestScreenWidthDp * k);
        } catch (Throwable ignored) {
        }
    }

    // Returns 0 when the current density should be kept.
    public static int densityFor(boolean tv, int wp, int hp, int fb, float userMult) {
        // Example for a TV with a 1080 px short side and fb 320 at multiplier 1: 1080*160/768 =
        // 225, which is returned. Changes under 2 dpi give 0, and results are clamped to 80 to
        // 960.
        int shortPx = Math.min(wp, hp);
        if (shortPx <= 0 || fb <= 0) return 0;
        // On TVs the short side is scaled to 768 dp.
        float baseDpi = tv ? shortPx * 160f / 768f : fb;
        int d = Math.round(baseDpi * userMult);
        if (Math.abs(d - fb) < 2) return 0;
        return Math.max(80, Math.min(d, 960));
    }

    public static void setUserMult(Context ctx, float mult) {
        // commit writes synchronously; the new value takes effect only the next time apply runs.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putFloat("ui_scale", mult).commit();
    }

}
