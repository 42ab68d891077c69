/*
 * Holds compile-time constants the installer classes read: the wgt URL, the sdb port that
 * TizenTvFinder also probes, connect and download timeouts in milliseconds, and the app id passed
 * to the install command.
 */
package com.personal.iptv.tizen;

/**
 * Build-time wiring for the Tizen installer: the wgt location, the sdb port,
 * timeouts and the package/app ids, plus a kill switch.
 */
public final class TizenInstall {

    /** Kill switch for the Tizen installer. */
    public static final boolean ENABLED = true;

    /** The wgt the app downloads and installs. */
    public static final String WGT_URL =
            "https://downloads.example/files/tizen/Sample-Tizen.wgt";

    /** sdb daemon port on the TV. */
    public static final int SDB_PORT = 26101;

    /** Connect timeout for the TV's sdb daemon. */
    public static final int TIMEOUT_MS = 8_000;

    /** Bounded wgt download timeout. */
    public static final int DOWNLOAD_TIMEOUT_MS = 20_000;

    /** Package id of the installed app. */
    public static final String PACKAGE_ID = "SampleTV";

    /** Full Tizen app id the install command addresses. */
    public static final String APP_ID = "SampleTV.SampleIPTV";

    /**
     * Private constructor, so the class serves only as a constant holder.
     */
    private TizenInstall() {
    }
}
