/*
 * Keeps the section, URL and callback of one account load, so that when the loader reports ready,
 * the result or error is passed together with them to M3uAccountSource.deliverMedia.
 */
package com.personal.iptv;

/** Forwards a finished M3U load to the section callback. */
public final class AccountLoadAdapter implements M3uAccountSource.LoadWaiter {
    public final Models.Section section;
    public final String url;
    public final AccountSource.Callback callback;

    public AccountLoadAdapter(Models.Section section, String url, AccountSource.Callback callback) {
        this.section = section;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void ready(M3uClient.Result result, String error) {
        // Result and error are forwarded unchanged; deliverMedia decides which one applies.
        M3uAccountSource.deliverMedia(callback, section, url, result, error);
    }
}
