/*
 * Runs the TV install pipeline as blocking calls that report progress through a Listener on the
 * caller's thread. run downloads the wgt and pushes it unchanged. runSigned first opens a short
 * connection to read the DUID, then gets a signing profile from TizenCertManager with no TV
 * connection held, signs the wgt with that profile and the caller's CA certificates, and
 * reconnects to push and install. Caught failures and an install reply containing "fail" in any
 * letter case end in onError; otherwise onSuccess is called.
 */
package com.personal.iptv.tizen;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Locale;

/**
 * Drives the full "download wgt → push to TV → install" pipeline. Progress is
 * surfaced as coarse step events so the caller can show status text without
 * coupling itself to the protocol.
 */
public final class TizenInstallManager {

    /**
     * Listener invoked at each step of the install, e.g.
     * {@code downloading → connecting → pushing → installing},
     * then either {@link #onSuccess} or {@link #onError}. Events are fired on
     * the calling thread.
     */
    public interface Listener {
        void onStep(String step);
        void onError(String message);
        void onSuccess();
    }

    /**
     * Downloads the wgt from {@code wgtUrl}, pushes it to {@code host:sdbPort}
     * and installs it as {@code appId}.
     */
    public static void run(
            String host,
            String wgtUrl,
            int sdbPort,
            String appId,
            Listener listener) {
        try {
            listener.onStep("downloading");
            // The whole wgt is held in memory before any TV connection opens.
            byte[] wgt = TizenWgtDownloader.download(wgtUrl, TizenInstall.DOWNLOAD_TIMEOUT_MS);

            listener.onStep("connecting");
            // try-with-resources closes the connection before onSuccess runs, and on every error
            // path.
            try (TizenTvClient tv = TizenTvClient.connect(host, sdbPort, TizenInstall.TIMEOUT_MS)) {
                listener.onStep("pushing");
                String remoteWgt = tv.pushWgt(wgt, "Sample.wgt");

                listener.onStep("installing");
                String installResp = tv.installWgt(appId, remoteWgt);
                // A reply mentioning "fail" is reported to the user as the error.
                if (installResp != null && installResp.toLowerCase(Locale.ROOT).contains("fail")) {
                    listener.onError(installResp.trim());
                    return;
                }
            }
            listener.onSuccess();
        } catch (IOException | RuntimeException e) {
            // A bad frame from the TV throws unchecked; it ends the install like an I/O error.
            // An exception without a message falls back to toString, so the listener never
            // receives a null message.
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Convenience wrapper: install via the production wgt URL and port. */
    public static void run(String host, Listener listener) {
        // Goes through the unsigned path, so the wgt is pushed exactly as downloaded.
        run(host, TizenInstall.WGT_URL, TizenInstall.SDB_PORT, TizenInstall.APP_ID, listener);
    }

    /** Supplies the CA certificates the wgt signature chains to. */
    public interface CaCertProvider {
        /** Returns the DER bytes of the author CA certificate. */
        byte[] authorCaDer();
        /** Returns the DER bytes of the distributor CA certificate. */
        byte[] distributorCaDer();
    }

    /**
     * Runs the install against an injected URL/port/app id with signed wgts.
     * The flow is: download wgt → connect to TV (briefly) → ensure a signing
     * profile that covers the TV's DUID → close TV connection → sign wgt
     * locally → reconnect → push → install.
     *
     * @param ca caller-supplied CA cert DER bytes
     * @param certManager cert orchestrator
     */
    public static void runSigned(
            String host,
            String wgtUrl,
            int sdbPort,
            String appId,
            TizenCertManager certManager,
            CaCertProvider ca,
            Listener listener) {
        try {
            listener.onStep("downloading");
            byte[] wgt = TizenWgtDownloader.download(wgtUrl, TizenInstall.DOWNLOAD_TIMEOUT_MS);

            // Briefly open a Tizen connection purely to read the DUID; signing
            // needs to know which TV it must cover before it can issue (or
            // refresh) a distributor cert.
            String duid;
            listener.onStep("connecting");
            // Closed before ensureProfile so no sdb connection sits open while the sign-in may
            // wait up to ten minutes for the user.
            try (TizenTvClient dev = TizenTvClient.connect(host, sdbPort, TizenInstall.TIMEOUT_MS)) {
                listener.onStep("getting_duid");
                duid = getDuidWithRetry(dev);
            }

            // The cert manager's own step events (await_signin, issuing_author,
            // issuing_distributor) reach the same listener as the install steps.
            TizenSigningProfile profile = certManager.ensureProfile(duid,
                    listener::onStep);

            listener.onStep("signing");
            // Runs with no TV connection open; each profile cert is paired with its matching CA
            // DER bytes.
            byte[] signed = WgtSigner.sign(
                    wgt,
                    profile.author,
                    ca.authorCaDer(),
                    profile.distributor,
                    ca.distributorCaDer());

            listener.onStep("connecting");
            try (TizenTvClient tv = TizenTvClient.connect(host, sdbPort, TizenInstall.TIMEOUT_MS)) {
                listener.onStep("pushing");
                // Each progress callback becomes a step named "pushing:" followed by the reported
                // value.
                String remoteWgt = tv.pushWgt(signed, "Sample.wgt",
                        percent -> listener.onStep("pushing:" + percent));

                listener.onStep("installing");
                String installResp = tv.installWgt(appId, remoteWgt);
                // Same case-insensitive fail check as the unsigned run.
                if (installResp != null && installResp.toLowerCase(Locale.ROOT).contains("fail")) {
                    listener.onError(installResp.trim());
                    return;
                }
            }
            listener.onSuccess();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // GeneralSecurityException covers the key/signature failures of
            // certificate issuance and wgt signing; a bad sdb frame or cert reply throws unchecked.
            listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** Reads the TV's DUID, trying up to three times before giving up. */
    private static String getDuidWithRetry(TizenTvClient dev) throws IOException {
        // Each of three attempts either returns a DUID matching ensureProfile's pattern or records
        // why it failed. A null or malformed reply is retried like an I/O error, with no delay
        // between tries, and only the last failure is thrown.
        IOException last = null;
        for (int i = 0; i < 3; i++) {
            try {
                String duid = dev.getDuid();
                if (duid != null && duid.matches("^[A-Za-z0-9]{10,64}$")) {
                    return duid;
                }
                last = new IOException("TV returned an invalid DUID: '" + duid + "'");
            } catch (IOException e) {
                last = e;
            }
        }
        // After three failed attempts last is always set, so the fallback message applies only if
        // the loop never runs.
        throw last != null ? last : new IOException("failed to read DUID");
    }

    private TizenInstallManager() {
    }
}
