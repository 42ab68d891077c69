/*
 * Builds one TizenCertManager backed by a file in the given cache directory and reuses it for
 * every install call. Each install passes the held CA certificates plus the production port and
 * app id to TizenInstallManager.runSigned. The constructor also tells SdbConnection to use a key
 * file in the same directory before any install runs.
 */
package com.personal.iptv.tizen;

import java.io.File;

/**
 * Top-level install orchestrator for a discovered TV host. Holds the
 * long-lived collaborators (cert manager, signing profile storage, CA certs)
 * so each install reuses the saved signing identity instead of re-running the
 * cert pipeline unless the saved profile no longer covers the TV.
 */
public final class TizenPhoneInstaller {

    private final TizenCertManager certManager;
    private final byte[] authorCaDer;
    private final byte[] distributorCaDer;

    /**
     * @param cacheDir              where to keep {@code tizen-signing.bin} and
     *                              {@code sdb-key.bin}
     * @param authorCaDer           DER bytes of the author CA certificate
     * @param distributorCaDer      DER bytes of the distributor CA certificate
     * @param browser               receives the Samsung sign-in URL
     */
    public TizenPhoneInstaller(
            File cacheDir,
            byte[] authorCaDer,
            byte[] distributorCaDer,
            Browser browser) {
        // The profile file sits under cacheDir; FileCertStorage reads and writes it only when
        // ensureProfile asks.
        CertStorage storage = new FileCertStorage(new File(cacheDir, "tizen-signing.bin"));
        SamsungCertClient certClient = new SamsungCertClient();
        // browser::open adapts this class's Browser interface to TizenCertManager.BrowserOpener,
        // so callers never depend on the cert manager's interfaces.
        this.certManager = new TizenCertManager(
                storage, certClient, new TizenCertManager.RealSignInFlow(),
                browser::open);
        // Keep the sdb key next to the signing profile.
        SdbConnection.setKeyFile(new File(cacheDir, "sdb-key.bin"));
        this.authorCaDer = authorCaDer;
        this.distributorCaDer = distributorCaDer;
    }

    /**
     * Downloads, signs, pushes, and installs the wgt to the TV at {@code host}.
     * Reuses the saved signing identity when it already covers the TV's DUID.
     *
     * @param host     TV's LAN address
     * @param listener receives step + outcome callbacks on the calling thread
     */
    public void install(String host, TizenInstallManager.Listener listener) {
        // Append a timestamp so every install fetches a unique URL.
        String wgtUrl = TizenInstall.WGT_URL + "?t=" + System.currentTimeMillis();
        // The CA arrays are handed over as held on every call; the anonymous provider simply
        // returns the fields.
        TizenInstallManager.runSigned(host, wgtUrl, TizenInstall.SDB_PORT,
                TizenInstall.APP_ID, certManager,
                new TizenInstallManager.CaCertProvider() {
                    @Override public byte[] authorCaDer() { return authorCaDer; }
                    @Override public byte[] distributorCaDer() { return distributorCaDer; }
                }, listener);
    }

    /** Opens the Samsung sign-in URL for the user. */
    public interface Browser {
        void open(String url);
    }
}
