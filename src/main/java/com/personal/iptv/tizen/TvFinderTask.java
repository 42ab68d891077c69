/*
 * Packages the arguments of one host probe so it can run as a Runnable. run passes host, timeout,
 * port and the out list unchanged to the probe that kind selects.
 */
package com.personal.iptv.tizen;

import com.personal.iptv.webos.WebosTvFinder;

import java.util.List;

/** Runnable around the finder probes: kind 0 runs the Tizen probe, any other kind the webOS probe. */
public final class TvFinderTask implements Runnable {
    public final int kind;
    public final String host;
    public final int timeoutMs;
    public final int port;
    public final List out;

    public TvFinderTask(String host, int timeoutMs, int port, List out, int kind) {
        this.kind = kind;
        this.host = host;
        this.timeoutMs = timeoutMs;
        this.port = port;
        this.out = out;
    }

    @Override
    public final void run() {
        // Only kind 0 selects Tizen; 1, -1 or any other value falls through to webOS.
        switch (kind) {
            case 0:
                TizenTvFinder.probeHost(host, timeoutMs, port, out);
                return;
            default:
                WebosTvFinder.probeHost(host, timeoutMs, port, out);
                return;
        }
    }
}
