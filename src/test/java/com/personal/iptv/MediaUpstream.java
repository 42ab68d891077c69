/*
 * Starts one HTTP server on a loopback port chosen by the system and returns its base URL; later
 * calls in the same JVM reuse it. Paths starting with /movie or /live get a 400,000-byte body of
 * zero bytes, and any other path gets 404 with no body. Only /movie honours a Range header.
 */
package com.personal.iptv;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

/* Test helper: a stream source on loopback for the cast relay. /movie... answers Range with 206, /live... with
   200, anything else 404. */
public final class MediaUpstream {
    private static String base;

    private MediaUpstream() {}

    public static synchronized String start() throws Exception {
        // The null check inside this synchronized method keeps concurrent callers down to one
        // server.
        if (base != null) return base;
        HttpServer upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = new byte[400_000];
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (!path.startsWith("/movie") && !path.startsWith("/live")) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            } else if (range != null && path.startsWith("/movie")) {
                // Takes the first number of a header such as bytes=1000- as the start: 1000 gives
                // Content-Range bytes 1000-399999/400000 and a length of 399000.
                from = Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                ex.sendResponseHeaders(206, body.length - from);
            } else {
                ex.sendResponseHeaders(200, body.length);
            }
            try (OutputStream o = ex.getResponseBody()) {
                // Writes from the requested offset to the end; the exception raised when a client
                // closes early is swallowed.
                o.write(body, from, body.length - from);
            } catch (Exception ignored) {
                // the renderer reads the first bytes only
            }
            ex.close();
        });
        // A cached pool lets several requests, such as overlapping range reads, be served at the
        // same time.
        upstream.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        upstream.start();
        base = "http://127.0.0.1:" + upstream.getAddress().getPort();
        return base;
    }
}
