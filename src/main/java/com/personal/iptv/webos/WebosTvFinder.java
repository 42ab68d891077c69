/*
 * Finds LG TVs in Developer Mode on the phone's /24: the same sweep as TizenTvFinder, on the
 * Developer Mode SSH port.
 */
package com.personal.iptv.webos;

import com.personal.iptv.tizen.TizenTvFinder;

import java.util.List;

/** webOS TV discovery by TCP connect to the Developer Mode SSH port. */
public final class WebosTvFinder {
    private WebosTvFinder() {}

    /** Hosts on {@code selfAddr}'s /24 that accept a connection on port 9922, by last octet. */
    public static List<String> find(String selfAddr) {
        return TizenTvFinder.find(selfAddr, WebosInstallManager.SSH_PORT, 600);
    }
}
