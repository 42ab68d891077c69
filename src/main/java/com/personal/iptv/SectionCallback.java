/*
 * XtreamClient.JsonSuccess that forwards a parsed value, with its section and callback, to
 * deliverCategories when mode is 0, or to deliverRawMedia for any other mode.
 */
package com.personal.iptv;

public final class SectionCallback implements XtreamClient.JsonSuccess {
    public final int mode;
    public final Models.Section section;
    public final XtreamClient.Callback callback;

    public SectionCallback(Models.Section section, XtreamClient.Callback callback, int mode) {
        this.mode = mode;
        this.section = section;
        this.callback = callback;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0: XtreamClient.deliverCategories(section, callback, value); break;
            default: XtreamClient.deliverRawMedia(section, callback, value); break;
        }
    }
}
