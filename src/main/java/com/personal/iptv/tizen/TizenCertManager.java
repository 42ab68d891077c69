/*
 * Produces a signing profile that covers a given TV DUID. It reuses the stored profile when that
 * profile already lists the DUID; otherwise it runs a browser sign-in and certificate issuance.
 * ensureProfile validates the DUID, reads storage, and calls the injected SignInFlow with the
 * injected BrowserOpener. It then issues an author cert only when nothing was stored, always
 * issues a new distributor cert over the old DUIDs plus the new one, and saves the result. Each
 * issued cert gets its own freshly generated 2048-bit RSA key pair, and API failures are rewrapped
 * by translate into CertFlowException.
 */
package com.personal.iptv.tizen;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Owns the slow part of getting a working TV signing identity:
 * <ol>
 *   <li>Load the saved {@link TizenSigningProfile}. If it covers the
 *       connecting TV's DUID, reuse it without any network calls.</li>
 *   <li>Otherwise run the Samsung sign-in through the browser, reuse the
 *       saved author cert (or issue one on first run), and issue a fresh
 *       distributor cert covering every known DUID plus the new one. The
 *       resulting profile is saved for next time.</li>
 * </ol>
 *
 * <p>The only platform touches go through {@link BrowserOpener} and
 * {@link SignInFlow}.
 */
final class TizenCertManager {

    /** Most TV DUIDs one signing profile may cover. */
    private static final int MAX_DUIDS = 50;

    /** Sign-in flow timeout (10 minutes). */
    private static final int SIGNIN_TIMEOUT_MS = 600_000;

    /** Receives coarse progress events from {@link #ensureProfile}. */
    public interface Listener {
        /** Called as the flow moves between steps. */
        void onStep(String step);
    }

    /**
     * Reports a fatal error in {@link #ensureProfile} with a user-friendly
     * message and whether the cause was a missing account e-mail.
     */
    public static final class CertFlowException extends IOException {
        /** Whether the Samsung account has no e-mail on file. */
        final boolean noEmailOnFile;

        public CertFlowException(String message, boolean noEmailOnFile) {
            super(message);
            this.noEmailOnFile = noEmailOnFile;
        }
    }

    /** Opens a URL in the user's browser. */
    public interface BrowserOpener {
        void open(String url);
    }

    /** Runs the OAuth redirect server and returns its result. */
    public interface SignInFlow {
        /** Opens the sign-in URL, waits for the user, returns the result. */
        SamsungOAuthCallbackServer.Result signIn(BrowserOpener browser) throws IOException;
    }

    /**
     * Collaborators are fixed at construction; storage is read once at the start of ensureProfile
     * and written only after both needed certs have been issued.
     */
    private final CertStorage storage;
    private final SamsungCertClient certClient;
    private final SignInFlow signInFlow;
    private final BrowserOpener browserOpener;

    /**
     * @param storage       persistent store for the saved profile
     * @param certClient    Samsung cert-issuance client
     * @param signInFlow    OAuth + browser redirect plumbing
     * @param browserOpener opens a URL in the user's browser
     */
    public TizenCertManager(
            CertStorage storage,
            SamsungCertClient certClient,
            SignInFlow signInFlow,
            BrowserOpener browserOpener) {
        this.storage = storage;
        this.certClient = certClient;
        this.signInFlow = signInFlow;
        this.browserOpener = browserOpener;
    }

    /**
     * Makes sure we have a signing profile that covers {@code duid} and
     * returns it for the wgt signer to use, possibly re-running the full
     * sign-in + cert pipeline as a side effect.
     *
     * @param duid     TV DUID that must be covered
     * @param listener progress listener
     * @return a profile ready for {@link WgtSigner#sign}
     * @throws IOException on sign-in, Samsung API or storage failure
     */
    public TizenSigningProfile ensureProfile(String duid, Listener listener)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // Same pattern that getDuidWithRetry applies: 10 to 64 ASCII letters or digits. A
        // 9-character value or one containing a hyphen is rejected before storage or the network
        // is touched.
        if (!duid.matches("^[A-Za-z0-9]{10,64}$")) {
            throw new IOException("invalid DUID format");
        }

        TizenSigningProfile cached = storage.load();
        // A hit returns the stored object itself, with no sign-in and no save, and the listener
        // receives no step events on this path.
        if (cached != null && cached.covers(duid)) {
            TizenDiag.log("signing profile: reusing the one saved on this phone ("
                    + cached.coveredDuids.size() + " TV)");
            return cached;
        }

        // Either no saved profile yet (first install) or the saved one
        // doesn't list this TV's DUID. Sign in again with Samsung in either case.
        TizenDiag.log("signing profile: " + (cached == null
                ? "none saved" : "saved one does not cover this TV") + ", Samsung sign-in needed");
        // signIn blocks until the flow returns; with RealSignInFlow that can be up to
        // SIGNIN_TIMEOUT_MS.
        listener.onStep("await_signin");
        SamsungOAuthCallbackServer.Result result = signInFlow.signIn(browserOpener);
        // Any status other than SUCCESS aborts before a cert is issued or anything is saved, so
        // the stored profile stays as it was.
        if (result.status() != SamsungOAuthCallbackServer.Result.Status.SUCCESS) {
            throw new IOException("Samsung sign-in failed: " + result.status());
        }

        String email = result.email();

        TizenCert author;
        // When a profile was stored, its author cert and key are carried over unchanged; an author
        // cert is issued only when storage held nothing.
        if (cached != null) {
            author = cached.author;
        } else {
            listener.onStep("issuing_author");
            author = issueAuthorCert(result.accessToken(), result.userId(), email);
        }

        listener.onStep("issuing_distributor");
        // LinkedHashSet keeps the stored DUIDs in their saved order and ignores a duplicate add,
        // so the new DUID goes last and a repeated one leaves the size unchanged.
        Set<String> coveredDuids = new LinkedHashSet<>();
        if (cached != null) {
            coveredDuids.addAll(cached.coveredDuids);
        }
        coveredDuids.add(duid);
        // Checked after adding, so a profile already holding 50 DUIDs fails on the 51st with
        // nothing issued or saved.
        if (coveredDuids.size() > MAX_DUIDS) {
            throw new IOException("more than 50 TVs registered for this account; remove one first");
        }
        TizenCert distributor = issueDistributorCert(
                result.accessToken(), result.userId(), email, coveredDuids);

        // The profile keeps the same set instance that was sent to the distributor request.
        TizenSigningProfile fresh = new TizenSigningProfile(email, author, distributor, coveredDuids);
        // Saved before returning; if save throws, the caller gets the exception and the newly
        // issued certs are not returned.
        storage.save(fresh);
        return fresh;
    }

    /** Issues an author certificate for a freshly generated RSA key. */
    private TizenCert issueAuthorCert(String token, String userId, String email)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // The private and public key encodings go into the returned TizenCert alongside the issued
        // PEM, so the key exists nowhere else.
        KeyPair kp = generateRsaKeyPair();
        // The account e-mail, or a fixed fallback when it is null or empty, is the first naming
        // argument; the remaining arguments are passed as the literals shown.
        Pkcs10CsrBuilder.Csr csr = Pkcs10CsrBuilder.buildAuthorCsr(
                kp,
                nonEmpty(email, "Sample TV"),
                "",
                "Sample",
                "",
                "",
                "");
        try {
            // The CSR PEM is sent as UTF-8 bytes; a CertApiException is rewrapped so callers see
            // only the flow's message and e-mail flag.
            String pem = certClient.issueAuthorCert(token, userId,
                    csr.pem.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new TizenCert(pem, kp.getPrivate().getEncoded(), kp.getPublic().getEncoded());
        } catch (SamsungCertClient.CertApiException e) {
            throw translate(e);
        }
    }

    /** Issues a distributor certificate covering {@code duids} for a freshly generated RSA key. */
    private TizenCert issueDistributorCert(
            String token, String userId, String email, Set<String> duids)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        // This key is independent of the author key, so re-issuing the distributor never changes
        // the author identity.
        KeyPair kp = generateRsaKeyPair();
        // DUIDs go in as a list in the set's iteration order; unlike the author CSR, the e-mail is
        // passed without a fallback.
        Pkcs10CsrBuilder.Csr csr = Pkcs10CsrBuilder.buildDistributorCsr(
                kp,
                email,
                new ArrayList<>(duids));
        try {
            String pem = certClient.issueDistributorCert(token, userId, "Public",
                    csr.pem.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return new TizenCert(pem, kp.getPrivate().getEncoded(), kp.getPublic().getEncoded());
        } catch (SamsungCertClient.CertApiException e) {
            throw translate(e);
        }
    }

    /**
     * initialize(2048) fixes the RSA modulus size for both cert types.
     */
    private static KeyPair generateRsaKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    /**
     * Treats null and empty alike: nonEmpty(null, "x") and nonEmpty("", "x") both give "x".
     */
    private static String nonEmpty(String value, String fallback) {
        return (value == null || value.isEmpty()) ? fallback : value;
    }

    /**
     * Maps a low-level Samsung API failure into a CertFlowException carrying
     * the user-facing message and whether the account lacks an e-mail.
     */
    private static IOException translate(SamsungCertClient.CertApiException e) {
        // Rate limiting is checked first, so an error flagged both ways is reported as
        // rate-limited with noEmailOnFile false.
        if (e.rateLimited) {
            return new CertFlowException("Samsung rate limited certificate requests; wait and try again.", false);
        }
        if (e.noEmailOnFile) {
            return new CertFlowException(
                    "Your Samsung account has no email on file. Add one at"
                            + " https://account.samsung.com/membership/getProfileInfo.do"
                            + " and try again.",
                    true);
        }
        // Any other failure keeps the API's own message.
        return new CertFlowException(e.getMessage(), false);
    }

    /** Default real-OAuth implementation. */
    public static final class RealSignInFlow implements SignInFlow {
        @Override
        public SamsungOAuthCallbackServer.Result signIn(BrowserOpener browser) throws IOException {
            // The callback server is bound before the browser opens, so it is already listening
            // when the redirect arrives. Its port must match the one in the redirect URI, and
            // try-with-resources closes it on every exit, including a timeout or an exception from
            // the opener.
            try (SamsungOAuthCallbackServer server = SamsungOAuthCallbackServer.bind(4794)) {
                browser.open("https://account.samsung.com/mobile/account/check.do?serviceID=YOUR_SERVICE_ID&actionID=StartOAuth2&accessToken=Y&redirect_uri=http://localhost:4794/signin/callback");
                // Returns whatever Result awaitOne produces; ensureProfile rejects anything but
                // SUCCESS.
                return server.awaitOne(SIGNIN_TIMEOUT_MS);
            }
        }
    }
}
