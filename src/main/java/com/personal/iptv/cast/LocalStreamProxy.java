/*
 * Runs a small HTTP relay. register() stores an Entry under a random path and returns a URL built
 * on the base that start() set. Each accepted connection is parsed by handle(), looked up in the
 * shared entries map and streamed by relay() from the upstream connection that open() returns.
 * start() must run before register(), since base is only set there. The accept loop and every
 * connection run on one cached daemon pool, so worker threads read entries while register() and
 * stop() change it. shutdown() also ends the pool, after which start() can no longer submit work.
 */
package com.personal.iptv.cast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A tiny HTTP server that re-exposes registered upstream streams on a local
 * address so renderers on the LAN can fetch them.
 *
 * <p>It is a plain relay: the bytes are fetched from the upstream and written
 * straight back out, never accumulated and never transcoded.
 *
 * <p>Range behaviour depends on the stream:
 * <ul>
 *   <li>VOD forwards the receiver's Range to the upstream and relays the 206 +
 *   Content-Range.</li>
 *   <li>Live never forwards a Range, always answers 200 and declares a large
 *   fixed Content-Length.</li>
 * </ul>
 *
 * <p>One {@link Entry} per registered stream.
 */
public final class LocalStreamProxy {

    /** What a registered stream needs to be relayed. */
    public static final class Entry {
        /**
         * Absolute upstream URL handed to open() on every request; redirects are resolved per
         * request and never stored here.
         */
        final String upstream;
        /**
         * Fallback Content-Type, used when the upstream sends none, a generic octet-stream type or
         * a text/ type.
         */
        final String mime;
        /**
         * Selects the live path in relay(): no Range forwarded, always 200, a fixed declared
         * length and Accept-Ranges none.
         */
        final boolean live;

        public Entry(String upstream, String mime, boolean live) {
            this.upstream = upstream;
            this.mime = mime;
            this.live = live;
        }
    }

    /**
     * Relay copy buffer: 64 * 1024 = 65536 bytes per read.
     */
    private static final int BUF = 64 * 1024;
    /**
     * Serves as both the client socket read timeout and the upstream connect timeout; upstream
     * reads use a separate 30 s.
     */
    private static final int TIMEOUT_MS = 15_000;
    /**
     * open() counts hop from 0 to 5, so at most six requests are made before it gives up.
     */
    private static final int MAX_REDIRECTS = 5;
    // Content-Length declared for live streams, whose real end is unknown.
    static final long LIVE_DECLARED_LENGTH = 10L * 1024L * 1024L * 1024L;

    /**
     * Keyed by the exact request path "/s/<token>.<ext>"; written by register() and stop() on
     * caller threads and read by worker threads in handle().
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    /**
     * Supplies the 16 random bytes behind each token, so each path carries 128 random bits.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * One thread runs the accept loop and one more is created per open connection; a long relay
     * holds its thread for the whole stream.
     */
    private final ExecutorService pool =
            Executors.newCachedThreadPool(LocalStreamProxy::newDaemonThread);
    /**
     * Null when stopped; only assigned inside the synchronized start() and stop().
     */
    private ServerSocket server;
    /**
     * Set only in start(), so register() needs start() to have run first.
     */
    private String base;

    /** Start listening on an ephemeral port of the given address. No-op if already running. */
    public synchronized void start(InetAddress bind) throws IOException {
        // A running listener is kept; otherwise a fresh socket is bound, and it may get a
        // different port.
        if (server != null && !server.isClosed()) return;
        server = new ServerSocket();
        // Must be set before bind for it to take effect.
        server.setReuseAddress(true);
        // Port 0 lets the OS pick a free port, which is read back below to build base.
        server.bind(new InetSocketAddress(bind, 0));
        base = "http://" + bind.getHostAddress() + ":" + server.getLocalPort();
        // Captured locally so the loop keeps watching this exact socket even if a later start()
        // replaces the field.
        final ServerSocket srv = server;
        pool.execute(() -> acceptLoop(this, srv));
    }

    /** Worker threads of the proxy pool are named daemon threads. */
    private static Thread newDaemonThread(Runnable r) {
        // Daemon, so open relays never keep the JVM alive; every worker gets the same name.
        Thread t = new Thread(r, "sohbatna-cast-proxy");
        t.setDaemon(true);
        return t;
    }

    /** Accept connections until the listener is closed, handing each to the pool. */
    private static void acceptLoop(LocalStreamProxy self, ServerSocket srv) {
        // Closing srv in stop() makes accept() throw, which is the normal exit from this loop.
        while (!srv.isClosed()) {
            try {
                final Socket client = srv.accept();
                // Each client gets its own pool thread, so a long stream never blocks further
                // accepts.
                self.pool.execute(() -> self.handleAccepted(client));
            } catch (IOException e) {
                return; // stop() closed the listener
            }
        }
    }

    private void handleAccepted(Socket client) {
        // handle() owns the socket from here and closes it on every path.
        handle(client);
    }

    /** Stop accepting and drop every registered stream. Idempotent. */
    public synchronized void stop() {
        // Cleared first, so a request that arrives before the close gets 404; connections already
        // relaying keep their Entry reference and run to completion.
        entries.clear();
        final ServerSocket s = server;
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {}
        // Nulling the field lets a later start() bind again.
        server = null;
    }

    /** Close the listener and shut down the worker pool. */
    public void shutdown() {
        stop();
        // shutdownNow interrupts the workers, and the pool rejects later tasks, so start() cannot
        // be used after this.
        pool.shutdownNow();
    }

    /**
     * Register a stream and return the {@code http://host:port/s/<token>.<ext>}
     * a renderer should load. The extension follows the MIME type.
     */
    public String register(String upstreamUrl, String mime, boolean live) {
        // Sixteen bytes, each rendered as two hex digits, give a 32-character token.
        final byte[] raw = new byte[16];
        random.nextBytes(raw);
        final StringBuilder token = new StringBuilder();
        // %02x formats a negative byte as its unsigned value, e.g. (byte)-1 gives "ff", so every
        // byte yields exactly two lowercase digits.
        for (byte b : raw) token.append(String.format(Locale.ROOT, "%02x", b));
        final String ext;
        // Checked in order on substrings: "video/mp2t" gives ts, "video/mp4" gives mp4,
        // "application/vnd.apple.mpegurl" gives m3u8, and anything else, or null, gives bin.
        if (mime != null && mime.contains("mp2t")) ext = "ts";
        else if (mime != null && mime.contains("mp4")) ext = "mp4";
        else if (mime != null && mime.contains("mpegurl")) ext = "m3u8";
        else ext = "bin";
        // Example: "/s/" followed by 32 hex digits and then ".ts"; handle() looks up this whole
        // string, extension included.
        final String path = "/s/" + token + "." + ext;
        // Registrations are never removed one at a time; only stop() clears them.
        entries.put(path, new Entry(upstreamUrl, mime, live));
        // The path part of the returned URL must match the key stored above for handle() to find
        // it.
        return base + path;
    }

    // ---- per-connection relay ------------------------------------------------

    private void handle(Socket client) {
        // try-with-resources closes the socket on every path, which matches the Connection: close
        // header that every response sends.
        try (Socket socket = client) {
            // Bounds each wait for request bytes; a silent client ends in a
            // SocketTimeoutException, an IOException caught below.
            socket.setSoTimeout(TIMEOUT_MS);

            // Buffered because readLine() pulls one byte at a time.
            final BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
            final String requestLine = readLine(in);
            // The client closed before sending anything, so the socket is dropped without a
            // response.
            if (requestLine == null) return;

            final Map<String, String> headers = new LinkedHashMap<>();
            String line;
            // Headers end at the blank line or at end of stream; any request body is never read.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                final int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are lower-cased so the lookup of "range" matches any case, and a
                    // repeated header keeps its last value. Lines with no colon, or with a colon
                    // at position 0, are skipped.
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }

            final OutputStream out = socket.getOutputStream();
            // Example: "GET /s/ab12.ts HTTP/1.1" gives method GET and target /s/ab12.ts; a request
            // line with a single token gets 400.
            final String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                writeStatus(out, 400, "Bad Request");
                return;
            }
            final String method = parts[0];
            final String target = parts[1];
            // A query string is ignored; the token is the file name.
            final int q = target.indexOf('?');
            final String path = q >= 0 ? target.substring(0, q) : target;

            // The path is looked up before the method is checked, so an unknown path gets 404 even
            // for POST.
            final Entry entry = entries.get(path);
            if (entry == null) {
                writeStatus(out, 404, "Not Found");
                return;
            }
            // HEAD is relayed upstream as HEAD, so the headers sent back come from a real upstream
            // response.
            if (!method.equals("GET") && !method.equals("HEAD")) {
                writeStatus(out, 405, "Method Not Allowed");
                return;
            }
            // Only the Range header is passed on; every other client header is dropped.
            relay(entry, method, headers.get("range"), out);
        } catch (IOException ignored) {
            // The renderer went away, or the upstream stalled; nothing can be sent back.
        }
    }

    /**
     * Relay one response. For VOD the upstream status, length and
     * {@code Content-Range} are passed through.
     */
    private void relay(Entry entry, String method, String range, OutputStream out)
            throws IOException {
        // Live never forwards a Range, so the status echoed is always 200.
        final HttpURLConnection conn = open(entry.upstream, method, entry.live ? null : range);
        try {
            // open() has already followed any redirects, so this is the final hop's status.
            final int status = conn.getResponseCode();
            if (status >= 400) {
                // A 416 passes through so the renderer learns its range was out of bounds; any
                // other 4xx or 5xx becomes 502 with an empty body.
                writeStatus(out, status == 416 ? 416 : 502,
                        status == 416 ? "Range Not Satisfiable" : "Bad Gateway");
                return;
            }

            // Only a VOD upstream answering 206 yields 206; a VOD upstream that answers a ranged
            // request with 200 is relayed as 200.
            final boolean partial = status == HttpURLConnection.HTTP_PARTIAL && !entry.live;
            final StringBuilder resp = new StringBuilder();
            resp.append("HTTP/1.1 ").append(partial ? "206 Partial Content" : "200 OK")
                    .append("\r\n");

            // -1 when the header is missing or unparsable.
            final long length = contentLength(conn);
            // Generic or textual upstream types are replaced by the registered MIME type.
            String mime = conn.getContentType();
            // Example: upstream text/plain on an entry registered as video/mp2t is sent as
            // video/mp2t, while a specific upstream type such as video/mp4 is kept.
            if (mime == null || mime.startsWith("application/octet-stream")
                    || mime.startsWith("text/")) {
                mime = entry.mime;
            }
            // Content-Type is omitted entirely when both the upstream and the entry give null.
            if (mime != null) resp.append("Content-Type: ").append(mime).append("\r\n");
            // VOD with an unknown length sends no Content-Length, so the closed connection marks
            // the end. Live always declares 10 * 1024^3 = 10737418240 bytes.
            if (length >= 0 && !entry.live) {
                resp.append("Content-Length: ").append(length).append("\r\n");
            } else if (entry.live) {
                resp.append("Content-Length: ").append(LIVE_DECLARED_LENGTH).append("\r\n");
            }

            final String contentRange = conn.getHeaderField("Content-Range");
            // Sent only together with 206, so this header and the status always agree.
            if (contentRange != null && partial) {
                resp.append("Content-Range: ").append(contentRange).append("\r\n");
            }

            // Live advertises no range support, matching the Range it never forwards. The two
            // contentFeatures values differ only in DLNA.ORG_OP.
            resp.append("Accept-Ranges: ").append(entry.live ? "none" : "bytes").append("\r\n")
                    // DLNA headers for renderers that read them.
                    .append("transferMode.dlna.org: Streaming\r\n")
                    .append("contentFeatures.dlna.org: ")
                    .append(entry.live
                            ? "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"
                            : "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000")
                    .append("\r\nConnection: close\r\n\r\n");

            // The full head is written and flushed before any body byte.
            out.write(resp.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // HEAD stops after the head; the finally block still disconnects the upstream.
            if (method.equals("HEAD")) return;

            // The loop runs until the upstream ends, either side fails, or an upstream read waits
            // more than 30 s; at most one chunk is held at a time.
            try (InputStream body = conn.getInputStream()) {
                final byte[] buf = new byte[BUF];
                int n;
                while ((n = body.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
            }
        } finally {
            // Runs on every outcome, including write failures when the renderer disconnects
            // mid-stream.
            conn.disconnect();
        }
    }

    /**
     * Open the upstream, following redirects by hand so that {@code Range}
     * is re-applied at every hop.
     */
    public static HttpURLConnection open(String url, String method, String range) throws IOException {
        // Hop 0 is the original URL and hops 1 to 5 are redirects, so a sixth redirect reaches the
        // IOException below.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Disabled so that every 3xx comes back to this loop rather than being followed inside
            // the connection.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TIMEOUT_MS);
            // Each upstream read may block for up to 30 s before failing.
            conn.setReadTimeout(30_000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android) Sohbatna");
            if (range != null) conn.setRequestProperty("Range", range);

            // Sends the request; the status and headers read below come from this response.
            final int status = conn.getResponseCode();
            // A 3xx that has no Location header is returned to the caller as it is.
            final boolean redirect = status >= 300 && status < 400;
            final String location = conn.getHeaderField("Location");
            // The returned connection is left open, and the caller must disconnect it.
            if (!redirect || location == null) return conn;

            url = new URL(new URL(url), location).toString();
            // The next hop reuses the same method and Range unchanged.
            conn.disconnect();
        }
        throw new IOException("too many redirects");
    }

    /** The upstream's {@code Content-Length}, or -1 if absent or unparsable. */
    public static long contentLength(HttpURLConnection conn) {
        final String v = conn.getHeaderField("Content-Length");
        if (v == null) return -1;
        try {
            // Example: " 1048576 " parses to 1048576 after trim, while "abc" yields -1.
            return Long.parseLong(v.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** The local address used to reach the given host and port. */
    public static InetAddress localAddressFor(String host, int port)
            throws SocketException, UnknownHostException {
        // Connecting a UDP socket sends no packet; it only makes the OS choose a route, and that
        // route's source address is read back.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), port));
            return socket.getLocalAddress();
        }
    }

    /** Read one CRLF-terminated header line; null at end of stream. ISO-8859-1 is byte-for-byte. */
    private static String readLine(InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int c;
        // Reads byte by byte so that nothing past the end of the line is consumed from the stream.
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                final int len = sb.length();
                // A bare LF also ends a line, and a CR just before it is stripped, so "Host:
                // x\r\n" yields "Host: x".
                if (len > 0 && sb.charAt(len - 1) == '\r') sb.setLength(len - 1);
                return sb.toString();
            }
            // Each byte becomes one char from 0 to 255, the ISO-8859-1 mapping.
            sb.append((char) c);
            // A line is capped at 8192 chars; the 8193rd char throws.
            if (sb.length() > 8192) throw new IOException("header line too long");
        }
        // A final line with no terminator is still returned; nothing left at all means end of
        // stream.
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void writeStatus(OutputStream out, int status, String reason) throws IOException {
        // Sends an empty body with Content-Length 0 so the client does not wait for more bytes.
        out.write(("HTTP/1.1 " + status + " " + reason
                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
