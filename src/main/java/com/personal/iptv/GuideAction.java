/*
 * Runnable that calls GuideView.retryLoad on its view for mode 0, and GuideView.focusOnCurrent for
 * any other mode.
 */
package com.personal.iptv;

public final class GuideAction implements Runnable {
    public final int mode;
    public final GuideView guide;
    public GuideAction(GuideView view, int mode) {this.mode = mode; this.guide = view;}
    public final void run() {switch (mode) {
        case 0: GuideView.retryLoad(guide); break;
        default: GuideView.focusOnCurrent(guide); break;
    }}
}
