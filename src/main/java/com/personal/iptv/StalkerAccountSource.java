/*
 * AccountSource over a StalkerClient. Each AccountSource call forwards to the matching client
 * method with an anonymous callback that relays success values and error messages unchanged.
 * fromProfile builds the client from a saved profile's server and username, plus a TV flag and
 * Net.MAIN::post. client exposes the wrapped instance to callers.
 */
package com.personal.iptv;

import android.content.Context;

import java.util.List;

/**
 * {@link AccountSource} over a Stalker / Ministra portal, built from a saved
 * profile.
 *
 * Adapts {@link StalkerClient}'s {@code Callback<T>} to {@link AccountSource.Callback}.
 */
final class StalkerAccountSource implements AccountSource {

    private final StalkerClient client;

    public StalkerAccountSource(StalkerClient client) { this.client = client; }

    /** Build a source from a saved STALKER-mode profile. */
    public static StalkerAccountSource fromProfile(Context context, SessionStore.Profile profile) {
        // The TV flag is read once here and fixed into the client for its lifetime.
        boolean tv = isTv(context);
        // A null profile gives empty server and username strings rather than failing here. The
        // null arguments and Net.MAIN::post are passed straight to StalkerClient.
        StalkerClient client = new StalkerClient(
                profile == null ? "" : profile.server,
                profile == null ? "" : profile.username,
                null,
                tv,
                null,
                Net.MAIN::post);
        return new StalkerAccountSource(client);
    }

    /** Whether the device is a TV (leanback); any failure counts as "not a TV". */
    private static boolean isTv(Context context) {
        // Any exception from the package manager counts as not a TV.
        try {
            return context.getApplicationContext().getPackageManager()
                    .hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK);
        } catch (Exception ignored) { return false; }
    }

    @Override public void categories(Models.Section section, AccountSource.Callback<List<Models.Category>> callback) {
        // Results reach the caller on whatever thread the client delivers them on; this adapter
        // adds no thread switch.
        client.categories(section, new StalkerClient.Callback<List<Models.Category>>() {
            @Override public void onSuccess(List<Models.Category> value) { callback.onSuccess(value); }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Gives callers the wrapped client directly, outside the AccountSource interface.
     */
    public StalkerClient client() {
        return client;
    }

    @Override public void media(Models.Section section, String categoryId, AccountSource.Callback<List<Models.MediaEntry>> callback) {
        client.media(section, categoryId, new StalkerClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> value) { callback.onSuccess(value); }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Series are looked up by numeric id, with no section argument, unlike categories and media.
     */
    @Override public void episodes(int seriesId, AccountSource.Callback<List<Models.MediaEntry>> callback) {
        client.episodes(seriesId, new StalkerClient.Callback<List<Models.MediaEntry>>() {
            @Override public void onSuccess(List<Models.MediaEntry> value) { callback.onSuccess(value); }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    @Override public void streamUrl(Models.MediaEntry entry, AccountSource.Callback<String> callback) {
        client.streamUrl(entry, new StalkerClient.Callback<String>() {
            @Override public void onSuccess(String value) { callback.onSuccess(value); }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }
}
