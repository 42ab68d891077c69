/*
 * Wraps one of three StalkerClient dispatches in a Runnable so it can be posted or run later; the
 * action code fixed at construction chooses which.
 */
package com.personal.iptv;

/**
 * Runnable that hands a {@link StalkerClient.Callback} to one of three StalkerClient methods,
 * chosen by {@code action}.
 */
public final class CallbackRunner implements Runnable {
    public final int action; // 0 = mediaEmpty, 1 = validateSuccess, otherwise categoriesEmpty
    public final StalkerClient.Callback callback;

    public CallbackRunner(int action, StalkerClient.Callback callback) {
        this.action = action; this.callback = callback;
    }

    @Override public final void run() {
        // Any action other than 0 or 1, including negatives, falls through to categoriesEmpty.
        if (action == 0) StalkerClient.mediaEmpty(callback);
        else if (action == 1) StalkerClient.validateSuccess(callback);
        else StalkerClient.categoriesEmpty(callback);
    }
}
