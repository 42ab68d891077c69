/*
 * Wires a Cast MediaRouteButton only when Play services report availability. attach checks
 * available first, then makes the two setup calls, and shows the button on success or hides it if
 * either call throws.
 */
package com.personal.iptv;

import android.content.Context;
import android.view.View;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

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
            CastContext.getSharedInstance(context);
            CastButtonFactory.setUpMediaRouteButton(context,
                    (MediaRouteButton) button);
            button.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            button.setVisibility(View.GONE);
        }
    }

    /** True only when Google Play services report they are usable here. */
    public static boolean available(Context context) {
        try {
            // A status of SUCCESS (0) from the check counts as usable; any other status or any Throwable
            // gives false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context,
                    GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
