/*
 * Pads the activity's content view by the window insets, on top of the padding the view had when
 * `apply` was called. The base padding is read once before the listener is built, so each inset
 * callback recomputes from that base rather than stacking onto padding an earlier callback already
 * set.
 */
package com.personal.iptv;

import D.I_2;
import D.K_2;
import D.x_2;

import android.app.Activity;
import android.view.View;

import java.util.WeakHashMap;

final class EdgeInsets {
    private EdgeInsets() {
    }

    public static void apply(final Activity activity) {
        final View content = activity.findViewById(android.R.id.content);
        final int padLeft = content.getPaddingLeft();
        final int padTop = content.getPaddingTop();
        final int padRight = content.getPaddingRight();
        final int padBottom = content.getPaddingBottom();
        // keeps the original padding and adds the window insets on top of it
        x_2 listener = (view, insets) -> {
            w.c_2 bars = insets.a.f(7);
            // Fields `a`, `b`, `c` and `d` of the returned value go to left, top, right and
            // bottom. For example, a base top padding of 8 with `b` = 24 gives a top padding of
            // 32.
            view.setPadding(padLeft + bars.a, padTop + bars.b, padRight + bars.c, padBottom + bars.d);
            return insets;
        };
        // forces class initialization of D.W_2
        WeakHashMap viewMap = D.W_2.a;
        K_2.u(content, listener);
        I_2.c(content);
    }
}
