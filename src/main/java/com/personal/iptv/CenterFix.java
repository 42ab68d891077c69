/*
 * Keeps a shown dialog window centred on the screen: gravity CENTER with no offset, applied at once
 * and again after every layout change of its decor view (new size, keyboard, UI-size override).
 * Never throws; a null or detached view is left alone.
 */
package com.personal.iptv;

import android.app.Application;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

final class CenterFix {
    private CenterFix() {}

    /** Start-up hook; dialogs are watched one by one, so there is nothing app-wide to set up. */
    public static void init(Application app) {
    }

    public static void watch(View decor) {
        if (decor == null) return;
        center(decor);
        decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> center(v));
    }

    private static void center(View decor) {
        try {
            ViewGroup.LayoutParams p = decor.getLayoutParams();
            if (!(p instanceof WindowManager.LayoutParams) || !decor.isAttachedToWindow()) return;
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) p;
            if (lp.gravity == Gravity.CENTER && lp.x == 0 && lp.y == 0) return;
            lp.gravity = Gravity.CENTER;
            lp.x = 0;
            lp.y = 0;
            ((WindowManager) decor.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(decor, lp);
        } catch (Throwable ignored) {
        }
    }
}
