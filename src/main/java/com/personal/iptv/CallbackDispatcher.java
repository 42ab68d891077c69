/*
 * Adapts XtreamClient's success and error callbacks onto one Callback. On success, mode picks
 * which XtreamClient deliver method parses the result; on error, the message goes straight to
 * onError.
 */
package com.personal.iptv;

// Success/error callbacks for XtreamClient requests: mode picks the success
// handler; errors go straight to the callback.
public final class CallbackDispatcher implements XtreamClient.JsonSuccess, XtreamClient.CallbackError {
    public final int mode;
    public final XtreamClient.Callback callback;

    public CallbackDispatcher(int i, XtreamClient.Callback callback) {
        this.mode = i;
        this.callback = callback;
    }

    @Override
    public void accept(Object obj) {
        int i = this.mode;
        // Mode 0 goes to account info, 1 to validation, and any other value to the short EPG.
        if (i == 0) {
            XtreamClient.deliverAccountInfo(this.callback, obj);
        } else if (i != 1) {
            XtreamClient.deliverShortEpg(this.callback, obj);
        } else {
            XtreamClient.deliverValidation(this.callback, obj);
        }
    }

    @Override
    public void accept(String str) {
        this.callback.onError(str);
    }
}
