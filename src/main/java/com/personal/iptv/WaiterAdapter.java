/*
 * Passes an M3U load result to one of two M3uAccountSource delivery methods: kind 0 treats value
 * as the MediaEntry whose stream URL is wanted, and any other kind treats it as a Section for
 * categories.
 */
package com.personal.iptv;

public final class WaiterAdapter implements M3uAccountSource.LoadWaiter {
    public final AccountSource.Callback callback;
    public final Object                                value;
    public final int       kind;

    public WaiterAdapter(AccountSource.Callback callback, Object value, int kind) {
            this.kind = kind; this.callback = callback; this.value = value;
    }

    @Override public void ready(M3uClient.Result doc, String err) {
            switch (kind) {
                    // value must match kind's expected type, or the cast fails here.
                    case 0: M3uAccountSource.deliverStreamUrl(callback, (Models.MediaEntry) value, doc, err); break;
                    default: M3uAccountSource.deliverCategories(callback, (Models.Section) value, doc, err); break;
            }
    }
}
