/*
 * Adapts XtreamClient to the AccountSource contract. Each list request goes to the client with an
 * anonymous XtreamClient.Callback, which relays success values and error messages unchanged to the
 * caller's callback. Results arrive on whatever thread the client calls back on. Only streamUrl
 * completes synchronously.
 */
package com.personal.iptv;

import java.util.List;

/** يلف XtreamClient كمصدر ضمن الاتفاقية المشتركة AccountSource. */
final class XtreamAccountSource implements AccountSource {
    private final XtreamClient client;

    public XtreamAccountSource(XtreamClient client) {
        this.client = client;
    }

    @Override
    public void categories(Models.Section section, Callback<List<Models.Category>> callback) {
        // The values are handed over as the same list object, with no copy or filtering.
        client.categories(section, new XtreamClient.Callback<List<Models.Category>>() {
            @Override
            public void onSuccess(List<Models.Category> values) {
                callback.onSuccess(values);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    @Override
    public void media(Models.Section section, String category, Callback<List<Models.MediaEntry>> callback) {
        client.media(section, category, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override
            public void onSuccess(List<Models.MediaEntry> values) {
                callback.onSuccess(values);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    @Override
    public void episodes(int seriesId, Callback<List<Models.MediaEntry>> callback) {
        // seriesId goes straight to seriesEpisodes, and the episodes come back as MediaEntry
        // items.
        client.seriesEpisodes(seriesId, new XtreamClient.Callback<List<Models.MediaEntry>>() {
            @Override
            public void onSuccess(List<Models.MediaEntry> values) {
                callback.onSuccess(values);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        });
    }

    @Override
    public void streamUrl(Models.MediaEntry entry, Callback<String> callback) {
        // Builds the URL on the calling thread and reports through the callback before returning.
        // Any exception from the client becomes onError with its message, which can be null.
        try {
            callback.onSuccess(client.streamUrl(entry));
        } catch (Exception exception) {
            callback.onError(exception.getMessage());
        }
    }
}
