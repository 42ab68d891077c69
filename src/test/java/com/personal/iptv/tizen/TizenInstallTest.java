/*
 * Runs the TV install flow of TizenPhoneInstaller and its parts against loopback servers that
 * StandInsAccess starts once per class, with browse acting as the browser that finishes sign-in by
 * posting the page's form back to the app. Each test records progress through a Steps listener, so
 * it can compare the exact step sequence and the final "ok" or "error: " result. The
 * signed-install test runs two installs with one installer so the second reuses the profile saved
 * by the first. The other tests drive a raw socket that sends a malformed header, an HTTP server
 * that rejects every certificate request with 403, and the address finder.
 */
package com.personal.iptv.tizen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.personal.iptv.StandInsAccess;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/* The Samsung TV install as TizenPhoneInstaller runs it, against the TV, sign-in, certificate and download
   stand-ins on loopback; the browser is played by this test. */
public class TizenInstallTest {
    /**
     * Started before any test, because every test relies on servers already listening at fixed
     * loopback addresses such as 127.0.0.21.
     */
    @BeforeClass public static void standIns() throws Exception {
        StandInsAccess.start();
    }

    /** What a browser does with the sign-in page: submit its form to the app's callback. */
    public static void browse(String url) {
        try {
            String page = read(new URL(url).openStream());
            // Without DOTALL, the dot does not cross line breaks, so the form action and the code
            // input must sit on one line, action first; group 1 is the callback URL and group 2 is
            // the escaped code.
            Matcher form = Pattern.compile("action=\"([^\"]*)\".*name=\"code\" value=\"([^\"]*)\"").matcher(page);
            assertTrue(page, form.find());
            // Undoes HTML escaping, with &amp; handled last so that an escaped "&amp;quot;" ends
            // up as the literal text "&quot;" rather than a quote mark.
            String code = form.group(2).replace("&quot;", "\"").replace("&#x27;", "'").replace("&amp;", "&");
            HttpURLConnection c = (HttpURLConnection) new URL(form.group(1).replace("&amp;", "&")).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) {
                // The code is URL-encoded again because the body is sent as an
                // x-www-form-urlencoded form.
                o.write(("code=" + URLEncoder.encode(code, "UTF-8")).getBytes("UTF-8"));
            }
            assertEquals(200, c.getResponseCode());
        } catch (Exception e) {
            // Wraps any checked exception so that a failed page read or post surfaces as a test
            // failure.
            throw new AssertionError(e);
        }
    }

    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), "UTF-8");
        }
    }

    /**
     * Records every step in call order and keeps only the last outcome in result, which stays null
     * if neither callback is called.
     */
    static final class Steps implements TizenInstallManager.Listener {
        final List<String> steps = new ArrayList<>();
        String result;

        @Override public void onStep(String step) { steps.add(step); }

        @Override public void onError(String message) { result = "error: " + message; }

        @Override public void onSuccess() { result = "ok"; }
    }

    @Test public void signedInstallSignsInOnceAndInstallsOnTheTv() throws Exception {
        File dir = Files.createTempDirectory("tizen").toFile();
        AtomicInteger browserOpened = new AtomicInteger();
        // The browser hook counts each opening and runs browse on its own thread instead of inside
        // the callback.
        TizenPhoneInstaller installer = new TizenPhoneInstaller(dir, "ca".getBytes(), "ca".getBytes(), url -> {
            browserOpened.incrementAndGet();
            new Thread(() -> browse(url)).start();
        });
        Steps first = new Steps();
        installer.install("127.0.0.21", first);
        // The text from TizenDiag is used as the failure message.
        assertEquals(TizenDiag.text(), "ok", first.result);
        // "connecting" appears twice: first to read the DUID, then again after signing to push the
        // package.
        assertEquals(Arrays.asList("downloading", "connecting", "getting_duid", "await_signin", "issuing_author",
                "issuing_distributor", "signing", "connecting", "pushing"), first.steps.subList(0, 9));
        // The last two steps must be the completed push and then the install.
        assertEquals("pushing:100", first.steps.get(first.steps.size() - 2));
        assertEquals("installing", first.steps.get(first.steps.size() - 1));
        assertTrue(new File(dir, "tizen-signing.bin").exists());

        // The saved profile covers this TV: no second sign-in, and the TV knows the phone's key by now.
        String before = read(new URL("http://127.0.0.21:8001/state").openStream());
        // The second install uses the same installer, and so the same directory that now holds
        // tizen-signing.bin.
        Steps second = new Steps();
        installer.install("127.0.0.21", second);
        assertEquals("ok", second.result);
        // The browser was opened only once across both installs, so the second install skipped
        // sign-in.
        assertEquals(1, browserOpened.get());
        String after = read(new URL("http://127.0.0.21:8001/state").openStream());
        // The app id must appear exactly once more in the TV state, showing one more install.
        assertEquals(after, count(before, "SampleTV.SampleIPTV") + 1, count(after, "SampleTV.SampleIPTV"));
        // The "prompts" counter is captured from both states and must not change, so the TV did
        // not ask to trust the phone again.
        assertEquals(before.replaceAll(".*\"prompts\": (\\d+).*", "$1"), after.replaceAll(".*\"prompts\": (\\d+).*", "$1"));
    }

    private static int count(String text, String word) {
        // A limit of -1 keeps trailing empty pieces, so "xAyA" split on "A" gives three pieces and
        // a count of 2; without it the count would be 1.
        return text.split(java.util.regex.Pattern.quote(word), -1).length - 1;
    }

    @Test public void aBadFrameFromTheTvEndsTheInstallWithAnError() throws Exception {
        try (ServerSocket tv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.23"))) {
            new Thread(() -> {
                try (Socket c = tv.accept()) {
                    // Reads up to 44 bytes of the phone's opening message before replying.
                    c.getInputStream().read(new byte[44]);
                    c.getOutputStream().write(new byte[24]); // a header whose magic is wrong
                    // Keeps the socket open so the installer fails on the bad header rather than
                    // on a closed connection.
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                    // the phone hung up
                }
            }).start();
            Steps s = new Steps();
            TizenInstallManager.run("127.0.0.23", TizenInstall.WGT_URL, tv.getLocalPort(), TizenInstall.APP_ID, s);
            // No step follows "connecting", so the error is raised while reading the TV's reply.
            assertEquals(Arrays.asList("downloading", "connecting"), s.steps);
            assertTrue(String.valueOf(s.result), String.valueOf(s.result).startsWith("error: "));
        }
    }

    @Test public void rateLimitedCertificateRequestsSayWhatTheScreenLooksFor() throws Exception {
        // Answers every request with 403 and no body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(403, -1);
            ex.close();
        });
        busy.start();
        try {
            // The same URL serves all three endpoints of SamsungCertClient, so every certificate
            // request is refused.
            String url = "http://127.0.0.1:" + busy.getAddress().getPort() + "/apis/v3/authors";
            // Reports a successful sign-in without a browser, so the flow reaches the certificate
            // requests.
            SamsungOAuthCallbackServer.Result signedIn = new SamsungOAuthCallbackServer.Result() {
                @Override public Status status() { return Status.SUCCESS; }
                @Override public String accessToken() { return "token"; }
                @Override public String userId() { return "user"; }
                @Override public String email() { return "tv.owner@example.com"; }
            };
            TizenCertManager certs = new TizenCertManager(new FileCertStorage(new File(Files.createTempDirectory("certs").toFile(), "s.bin")),
                    new SamsungCertClient(url, url, url), browser -> signedIn, u -> { });
            certs.ensureProfile("ABCDEFGHIJ12", step -> { });
            // Reached only if ensureProfile returns normally, which turns that into a failure.
            throw new AssertionError("no error");
        } catch (TizenCertManager.CertFlowException e) {
            // A 403 from the certificate service must be reported as rate limiting.
            assertTrue(e.getMessage(), e.getMessage().contains("rate limited"));
        } finally {
            busy.stop(0);
        }
    }

    @Test public void finderSweepsTheGivenSlash24() {
        // The sweep covers 127.0.0.x and must return exactly the two TV addresses in ascending
        // order.
        assertEquals(Arrays.asList("127.0.0.21", "127.0.0.22"), TizenTvFinder.find("127.0.0.1"));
    }
}
