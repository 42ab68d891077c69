/*
 * Receives one OAuth browser redirect on a socket bound to loopback. bind() opens the socket, and
 * awaitOne() accepts one connection under a timeout. It reads the headers and a Content-Length
 * body, always replies with a fixed HTML page, and then reads the form field "code". That value is
 * URL-decoded as JSON, and access_token, userId and inputEmailID are pulled out with small string
 * scanners. A caller binds, opens LOGIN_URL in a browser, calls awaitOne, then closes the server.
 */
package com.personal.iptv.tizen;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Listens on a loopback port for the OAuth redirect to "http://localhost:4794/signin/callback".
 * One-shot: accepts a single callback and returns what it carried.
 */
final class SamsungOAuthCallbackServer implements AutoCloseable {

    /**
     * Also embedded in LOGIN_URL's redirect, so the callback only arrives if bind is given this
     * port.
     */
    static final int PORT = 4794;
    static final String PATH = "/signin/callback";
    static final String LOGIN_URL = "https://account.samsung.com/mobile/account/check.do?serviceID=YOUR_SERVICE_ID"
            + "&actionID=StartOAuth2&accessToken=Y&redirect_uri=http://localhost:" + PORT + PATH;

    /**
     * The page shown in the browser after a callback arrives (Arabic, with an English line).
     */
    private static final String SUCCESS_HTML =
            "<!doctype html><html><head><meta charset=\"utf-8\"></head>"
            + "<body style=\"font-family:sans-serif;text-align:center;padding:48px;direction:rtl\">"
            + "<h2>\u062a\u0645 \u062a\u0633\u062c\u064a\u0644 \u0627\u0644\u062f\u062e\u0648\u0644\u060c \u0627\u0631\u062c\u0639 \u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u062d\u0628\u062a\u0646\u0627</h2>"
            + "<p style=\"direction:ltr\">Signed in. Return to the Sohbatna app.</p>"
            + "</body></html>";

    private final ServerSocket socket;

    /** Result of waiting for the callback: the status plus the tokens/hints that came with it. */
    public interface Result {
        /** The outcome of waiting for the callback. */
        enum Status {SUCCESS, NO_CODE, TIMEOUT,PORT_BUSY}
        Status status();
        /** The OAuth access_token — present only when {@code status() == SUCCESS}. */
        String accessToken();
        /** The userId — present only when {@code status() == SUCCESS}. */

        String userId();
        /** The inputEmailID — may be null. */

        String email();
    }

    private SamsungOAuthCallbackServer(ServerSocket socket) {
        this.socket = socket;
    }

    /**
     * Binds on {@code port}. Throws an {@link IOException} starting with {@code "port-busy:"} if taken.
     */
    public static SamsungOAuthCallbackServer bind(int port) throws IOException {
        try {
            // Backlog 1 and the loopback address limit the listener to this machine with at most
            // one queued connection.
            return new SamsungOAuthCallbackServer(new ServerSocket(port, 1, InetAddress.getLoopbackAddress()));
        } catch (IOException e) {
            // Every bind failure gets the "port-busy:" prefix, not only an address already in use;
            // callers can test for that prefix.
            throw new IOException("port-busy: " + e.getMessage(), e);
        }
    }

    /** Extracts {@code field} from {@code a=b&c=d}. */

    public static String extractFormField(String form, String field) {
        // Matching is exact and case-sensitive, the first match wins, and pairs without '=' are
        // skipped; the value comes back still URL-encoded, e.g. "a=1&code=x%7B" with "code" gives
        // "x%7B".
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0 && pair.substring(0, eq).equals(field)) return pair.substring(eq + 1);
        }
        return null;
    }

    /** Extracts {@code field}'s string value from a JSON string (the char after a backslash is taken literally); regex-free. */

    public static String extractJsonField(String json, String field) {
        // Finds the first occurrence of the quoted key anywhere in the text, at any nesting depth.
        String key = "\"" + field + "\"";
        int i = json.indexOf(key);
        if (i < 0) return null;
        int colon = json.indexOf(':', i + key.length());
        if (colon < 0) return null;
        int q1 = json.indexOf('"', colon + 1);
        if (q1 < 0) return null;
        StringBuilder out = new StringBuilder();
        for (int k = q1 + 1; k < json.length(); k++) {
            char c = json.charAt(k);
            if (c == '"') return out.toString();
            // The character after a backslash is copied as is, so "a\"b" gives a"b and "\n" gives
            // the letter n.
            if (c == '\\' && k + 1 < json.length()) {
                out.append(json.charAt(k + 1));
                k++;
            } else out.append(c);
        }
        // An unterminated string returns what was collected up to the end of the text.
        return out.toString();
    }
    /** Blocks for one request (up to {@code timeoutMs}), answers, and returns the tokens/hints. */

    public Result awaitOne(int timeoutMs) throws IOException {
        // Applies to accept(); a value of 0 waits indefinitely.
        socket.setSoTimeout(timeoutMs);
        try (Socket client = socket.accept()) {
            client.setSoTimeout(timeoutMs);
            // Drain the incoming HTTP request (headers, plus body if it's a POST) to get the code.
            String code = extractFormField(new String(readRequestBody(client), StandardCharsets.UTF_8), "code");
            // Answer the user, then interpret.
            writeOkResponse(client);
            if (code == null) return simpleResult(Result.Status.NO_CODE, null, null, null);
            // The code value is URL-encoded JSON; decoding also turns '+' into a space.
            String json = URLDecoder.decode(code, "UTF-8");
            String token = extractJsonField(json, "access_token");
            String userId = extractJsonField(json, "userId");
            String emailID = extractJsonField(json, "inputEmailID");
            // The email is optional; a token and a userId alone are enough for SUCCESS.
            if (token != null && userId != null) {
                return simpleResult(Result.Status.SUCCESS, token, userId, emailID);
            }
            return simpleResult(Result.Status.NO_CODE, null, null, null);
        } catch (SocketTimeoutException e) {
            return simpleResult(Result.Status.TIMEOUT, null, null, null);
        }
    }

    /**
     * Reads the request headers and returns the body of Content-Length bytes.
     */
    private static byte[] readRequestBody(Socket client) throws IOException {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        // Counts consecutive line feeds while ignoring carriage returns, so the header block ends
        // at either CRLFCRLF or LFLF.
        int newlines = 0;
        int b;
        while ((b = in.read()) >= 0) {
            head.append((char) b);
            if (b == '\n') {
                newlines++;
                if (newlines == 2) break; // end of the header block
            } else if (b != '\r') newlines = 0;
        }
        // Locates Content-Length.
        int contentLength = 0;
        // If several Content-Length lines appear, the last parsable one wins; an unparsable value
        // leaves the earlier value, or 0.
        for (String line : head.toString().split("\r\n")) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                try {
                    contentLength = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // With no Content-Length, such as a plain GET, the body is empty, so "code" is absent and
        // the result is NO_CODE.
        byte[] body = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            int n = in.read(body, read, contentLength - read);
            // On early end of stream the unread tail stays zero-filled, and the array keeps its
            // declared length.
            if (n < 0) break;
            read += n;
        }
        return body;
    }

    /**
     * The anonymous Result captures the four arguments as they are, nulls included.
     */
    private static Result simpleResult(Result.Status status, String token, String userId, String email) {
        return new Result() {
            @Override
            public Status status() {
                return status;
            }

            @Override
            public String accessToken() {
                return token;
            }

            @Override
            public String userId() {
                return userId;
            }

            @Override
            public String email() {
                return email;
            }
        };
    }

    /**
     * Sends a complete 200 HTML response.
     */
    private static void writeOkResponse(Socket client) throws IOException {
        byte[] page = SUCCESS_HTML.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        // Content-Length is the UTF-8 byte count of the page, which exceeds its character count
        // because the page contains non-ASCII text.
        String resp = "HTTP/1.1 200 OK\r\n"
                      + "Content-Type: text/html; charset=utf-8\r\n"
                      + "Content-Length: " + page.length + "\r\n"
                      + "Connection: close\r\n\r\n";
        out.write(resp.getBytes(StandardCharsets.US_ASCII));
        out.write(page);
        out.flush();
    }

    @Override
    public void close() {
        // Errors on close are ignored, so closing twice or after a failure does not throw.
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns the port actually bound, which differs from the requested one when bind(0) picks a
     * free port.
     */
    public int port() {
        return socket.getLocalPort();
    }
}
