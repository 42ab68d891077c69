/*
 * Wires a Cast MediaRouteButton only when Play services report availability. attach checks
 * available first, then makes the two setup calls, and shows the button on success or hides it if
 * either call throws.
 */
package com.personal.iptv;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import e2.a_2;

import l2.e_2;

final class CastHelper {
    private CastHelper() {}

    /**
     * Set up a Cast button when casting is available; the button is hidden if
     * setting it up fails. Does nothing if the view is not a MediaRouteButton
     * or casting is unavailable.
     */
    public static void attach(Context context, View button) {
        if (!(button instanceof MediaRouteButton) || !available(context)) return;
        try {
            e2.b_2.a(context);
            a_2.a(context,
                    (MediaRouteButton) button);
            button.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            button.setVisibility(View.GONE);
        }
    }

    /** True only when Google Play services report they are usable here. */
    public static boolean available(Context context) {
        try {
            // A status of 0 from the check counts as usable; any other status or any Throwable
            // gives false.
            return l2.d_2.d.b(context, e_2.a) == 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
