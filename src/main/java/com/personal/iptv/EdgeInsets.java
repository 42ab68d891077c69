/*
 * Pads the activity's content view by the window insets, on top of the padding the view had when
 * `apply` was called. The base padding is read once before the listener is built, so each inset
 * callback recomputes from that base rather than stacking onto padding an earlier callback already
 * set.
 */
package com.personal.iptv;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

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
        OnApplyWindowInsetsListener listener = (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // For example, a base top padding of 8 with a top inset of 24 gives a top padding of
            // 32.
            view.setPadding(padLeft + bars.left, padTop + bars.top, padRight + bars.right, padBottom + bars.bottom);
            return insets;
        };
        ViewCompat.setOnApplyWindowInsetsListener(content, listener);
        ViewCompat.requestApplyInsets(content);
    }
}
