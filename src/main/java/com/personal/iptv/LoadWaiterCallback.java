/*
 * Pairs a request id with an AccountSource callback so that, when an M3U load finishes, ready
 * passes the result or error with both to M3uAccountSource.deliverEpisodes.
 */
package com.personal.iptv;

/** Hands a finished M3U load to M3uAccountSource for the waiting callback. */
public final class LoadWaiterCallback implements M3uAccountSource.LoadWaiter {
    public final AccountSource.Callback callback;
    public final int requestId;

    public LoadWaiterCallback(int requestId, AccountSource.Callback callback) {
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override public final void ready(M3uClient.Result result, String error) {
        M3uAccountSource.deliverEpisodes(callback, requestId, result, error);
    }
}
