/*
 * Runnable that passes a callback and list to one of two static delivery methods, chosen by kind:
 * 0 uses EpgFeed$1.deliverSuccess, and any other value uses XtreamClient.deliverMedia.
 */
package com.personal.iptv;

import java.util.List;

public final class CallbackRunnable implements Runnable {
    public final int        kind;
    public final XtreamClient.Callback cb;
    public final List       list;

    public CallbackRunnable(XtreamClient.Callback cb, List list, int kind) {
        this.kind = kind; this.cb = cb; this.list = list;
    }

    @Override public void run() {
        switch (kind) {
            case 0: EpgFeed$1.deliverSuccess (cb, list); break;
            default: XtreamClient.deliverMedia(cb, list); break;
        }
    }
}
