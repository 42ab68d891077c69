/*
 * Performs the HTTP side of UPnP control. post() sends an envelope from SoapEnvelope.build with
 * the matching SOAPACTION header and returns the response text. get() fetches a URL as text, and
 * args() builds the ordered argument maps that callers pass in. Both requests use an 8 s connect
 * timeout and read the body as UTF-8 lines joined without separators.
 */
package com.personal.iptv.cast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Minimal HTTP client for UPnP SOAP control calls and plain GETs. */
final class SoapHttp {

    /**
     * Connect timeout for every call, and the read timeout unless post() is given another.
     */
    static final int TIMEOUT_MS = 8_000;

    private SoapHttp() {}

    public static Map<String, String> args(String... kv) {
        final Map<String, String> m = new LinkedHashMap<>();
        // Reads the arguments in pairs; an odd trailing key has no value and is dropped, e.g.
        // ("a","1","b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** GET a URL and return the body as text. */
    public static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestProperty("Accept", "text/xml, application/xml");
            int code = conn.getResponseCode();
            // Any status outside 200 to 299 throws with the code in the message.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            final StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String ln;
                while ((ln = r.readLine()) != null) {
                    // Line breaks are dropped, so a multi-line body comes back as one line.
                    sb.append(ln);
                }
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }

    /** POST a SOAP action and return the body. Non-2xx responses are accepted only when they carry a fault. */
    public static String post(String controlUrl, String serviceType, String action,
            Map<String, String> args) throws Exception {
        return post(controlUrl, serviceType, action, args, TIMEOUT_MS);
    }

    public static String post(String controlUrl, String serviceType, String action,
            Map<String, String> args, int readTimeoutMs) throws Exception {
        // The envelope is encoded once as UTF-8, the charset declared in Content-Type.
        final byte[] body = SoapEnvelope.build(serviceType, action, args)
                .getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(controlUrl).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            // The value is wrapped in double quotes around whatever soapAction returns.
            conn.setRequestProperty("SOAPACTION", "\"" + SoapEnvelope.soapAction(serviceType, action) + "\"");
            // Closing the output stream completes the request body before the status is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }

            int code = conn.getResponseCode();
            // A SOAP fault body arrives on a non-2xx response, so read the stream that applies.
            InputStream stream = (code >= 200 && code < 300) ? conn.getInputStream()
                    : conn.getErrorStream();
            final StringBuilder sb = new StringBuilder();
            // getErrorStream() can return null when the server sent no body; the text then stays
            // empty.
            if (stream != null) {
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String ln;
                    while ((ln = r.readLine()) != null) {
                        sb.append(ln);
                    }
                }
            }
            String text = sb.toString();
            // Example: a 500 with a fault body is returned for the caller to inspect, while a 500
            // without a fault, a 3xx or a 1xx throws.
            if (code < 200 || (code >= 300 && !SoapEnvelope.isFault(text))) {
                throw new Exception("HTTP " + code);
            }
            return text;
        } finally {
            // Runs even when writing the request or reading the reply fails.
            conn.disconnect();
        }
    }
}
