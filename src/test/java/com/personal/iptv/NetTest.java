/*
 * Tests Net's blocking request and its callback form against an in-process HTTP server on
 * loopback. A fresh server is started before each test and stopped after it. The server has two
 * handlers: one echoes the method, Content-Type and body, and one always answers 410. The async
 * test pumps Robolectric's main looper until the callback has run, then checks which thread ran
 * it.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/* Net.request and Net.async against a plain HTTP server on loopback: a POST echo, and an HTTP error status. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the OS pick a free port, so parallel runs do not clash; base is then built
        // from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", x -> {
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            // The whole request body is drained before replying, so the echo holds exactly what
            // Net sent.
            in.transferTo(got);
            // getFirst yields null when no Content-Type was sent, so a bodiless GET echoes "GET
            // null " with a trailing space for the empty body.
            String reply = x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Content-Type")
                    + " " + got.toString(StandardCharsets.UTF_8.name());
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // The reply length is the UTF-8 byte count, not the character count, so non-ASCII
            // bodies are framed correctly.
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.createContext("/gone", x -> {
            byte[] b = "{\"error\":\"gone\"}".getBytes(StandardCharsets.UTF_8);
            // The JSON body of the 410 is ignored by the assertions: Net's error message is
            // expected to hold only the status.
            x.sendResponseHeaders(410, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of zero closes the server at once, with no grace period for open exchanges.
        server.stop(0);
    }

    @Test
    public void requestPostsAndFailsOnStatus() throws Exception {
        // A null body makes Net send a GET with no Content-Type.
        assertEquals("GET null ", Net.request(base + "/echo", null));
        // A non-null body becomes a text/plain POST, and the Arabic text must survive the UTF-8
        // round trip.
        assertEquals("POST text/plain مرحبا", Net.request(base + "/echo", "مرحبا"));
        try {
            Net.request(base + "/gone", null);
            fail();
        } catch (Exception e) {
            assertEquals("HTTP 410", e.getMessage());
        }
    }

    @Test
    public void asyncAnswersOnTheMainThread() throws Exception {
        // Even a JSON body is echoed as text/plain, so Net sets that type whatever the body holds.
        String[] ok = await(base + "/echo", "{\"token\":\"t\"}");
        assertEquals("POST text/plain {\"token\":\"t\"}", ok[0]);
        assertNull(ok[1]);
        String[] bad = await(base + "/gone", null);
        assertNull(bad[0]);
        assertEquals("HTTP 410", bad[1]);
    }

    /**
     * out[0] and out[1] take the callback's response and error, and out[2] is both the done flag
     * and a record of the callback's thread.
     */
    private static String[] await(String url, String body) throws Exception {
        String[] out = new String[3];
        Net.async(url, body, (response, error) -> {
            out[0] = response;
            out[1] = error;
            out[2] = Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "worker";
        });
        // The loop runs at most 200 × 25 ms, about 5 s; idling the paused main looper is what
        // delivers the callback Net posted there.
        for (int i = 0; i < 200 && out[2] == null; i++) {
            Thread.sleep(25);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        // This also fails when the callback never ran, since out[2] then stays null.
        assertEquals("main", out[2]);
        return out;
    }
}
