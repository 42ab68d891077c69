/*
 * Supplies the Cast framework with session options through its OptionsProvider interface, named
 * in the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data. getCastOptions first builds the media
 * options, whose notification carries the framework's MediaIntentReceiver and its default icons
 * and labels. It then builds the options for the default media receiver app id with fixed flags,
 * and it offers no extra session providers.
 */
package com.personal.iptv;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.ArrayList;
import java.util.List;

public final class CastOptionsProvider implements OptionsProvider {

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null means no additional session providers; callers get null rather than an
        // empty list.
        return null;
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        // The notification keeps the framework's default actions, drawables and strings.
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setMediaIntentReceiverClassName(
                        "com.google.android.gms.cast.framework.media.MediaIntentReceiver")
                .setNotificationOptions(new NotificationOptions.Builder()
                        .setSkipStepMs(10000L)
                        .build())
                .setMediaSessionEnabled(false)
                .build();
        return new CastOptions.Builder()
                .setReceiverApplicationId("CC1AD845")
                .setSupportedNamespaces(new ArrayList<>())
                .setStopReceiverApplicationWhenEndingSession(false)
                .setLaunchOptions(new LaunchOptions())
                .setResumeSavedSession(true)
                .setCastMediaOptions(mediaOptions)
                .setEnableReconnectionService(true)
                .setVolumeDeltaBeforeIceCreamSandwich(0.05000000074505806)
                .build();
    }
}
