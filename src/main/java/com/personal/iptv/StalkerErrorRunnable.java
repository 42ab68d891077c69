/*
 * Delivers a StalkerClient failure to its callback by calling one of six error handlers selected
 * by kind, each given the callback and the caught exception.
 */
package com.personal.iptv;

public final class StalkerErrorRunnable implements Runnable {
    /**
     * Values 0 to 4 select the details, media, validate, episodes and categories errors. Any other
     * value reports a stream URL error.
     */
    public final int kind;
    public final StalkerClient.Callback callback;
    public final Exception error;

    public StalkerErrorRunnable(StalkerClient.Callback callback, Exception error, int kind) {
        this.kind = kind;
        this.callback = callback; this.error = error;
    }

    @Override public final void run() {
        switch (kind) {
            case 0: StalkerClient.detailsError(callback, error); break;
            case 1: StalkerClient.mediaError(callback, error); break;
            case 2: StalkerClient.validateError(callback, error); break;
            case 3: StalkerClient.episodesError(callback, error); break;
            case 4: StalkerClient.categoriesError(callback, error); break;
            default: StalkerClient.streamUrlError(callback, error); break;
        }
    }
}
