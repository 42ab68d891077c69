/*
 * Submits a certification request to a remote certificate-issuing HTTP API and returns its JSON
 * reply. Each issue method fills an ordered field map, and post() turns the map plus the DER
 * request into a multipart body with a fixed boundary. It sends that body with fixed-length
 * streaming and 40-second timeouts. Status 200 returns the body; any other status becomes a
 * CertApiException whose flags classify a 403 or a 401/303 error payload. Distributor issuance
 * posts the same body to two endpoints in turn. Endpoint URLs are set per instance, and the
 * no-argument constructor uses the production ones.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Samsung certificate API client. The issue call sends a multipart/form-data POST with the CSR as a file
 * part named "csr". Content-Type is {@code multipart/form-data; boundary="*****"}.
 */
final class SamsungCertClient {

    static final String PROD_AUTHOR_URL = "https://svdca.samsungqbe.com/apis/v3/authors";
    static final String PROD_DISTRIBUTOR_V1_URL = "https://svdca.samsungqbe.com/apis/v1/distributors";
    static final String PROD_DISTRIBUTOR_V3_URL = "https://svdca.samsungqbe.com/apis/v3/distributors";

    /**
     * Used both in the delimiter lines of the body and in the Content-Type header, so the two
     * always agree; the sequence must not appear inside any part content.
     */
    private static final String BOUNDARY = "*****";
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 40000;
    private static final int READ_TIMEOUT_MS = 40000;

    private final String authorUrl;
    private final String distributorV1Url;
    private final String distributorV3Url;

    public SamsungCertClient() {
        this(PROD_AUTHOR_URL, PROD_DISTRIBUTOR_V1_URL, PROD_DISTRIBUTOR_V3_URL);
    }

    /** An API error; flags a 403 rate limit and a 401/303 response (no email on file). */
    public static final class CertApiException extends IOException {
        /**
         * rateLimited is set only for status 403; noEmailOnFile is set only for other non-200
         * replies whose body matches the 401/303 pattern.
         */
        final boolean rateLimited;
        final boolean noEmailOnFile;
        public CertApiException(String message, boolean rateLimited, boolean noEmailOnFile) {
            super(message);
            this.rateLimited = rateLimited;
            this.noEmailOnFile = noEmailOnFile;
        }
    }

    /**
     * Lets the endpoints be replaced, for example with a local test server.
     */
    public SamsungCertClient(String authorUrl, String distributorV1Url, String distributorV3Url) {
        this.authorUrl = authorUrl;
        this.distributorV1Url = distributorV1Url;
        this.distributorV3Url = distributorV3Url;
    }

    /** Builds the multipart/form-data body: one text part per field, then the CSR file part. */
    private static byte[] buildMultipartBody(LinkedHashMap<String, String> fields, byte[] csrDer, String fileName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts follow the map's insertion order; each is a delimiter line, headers, a blank line,
        // the value in UTF-8, then CRLF.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            writeAscii(out, "--" + BOUNDARY + "\r\n");
            writeAscii(out, "Content-Type: text/plain; charset=utf-8\r\n");
            writeAscii(out, "Content-Disposition: form-data; name=" + field.getKey() + "\r\n\r\n");
            writeUtf8(out, field.getValue());
            writeAscii(out, "\r\n");
        }
        writeAscii(out, "--" + BOUNDARY + "\r\n");
        // The request part has no Content-Type header; the file name is given both plainly and in
        // the filename* form.
        writeAscii(out, "Content-Disposition: form-data; name=csr; filename=" + fileName
                        + "; filename*=utf-8''" + fileName + "\r\n\r\n");
        // The request is written as raw DER, not PEM.
        out.write(csrDer, 0, csrDer.length);
        // The leading CRLF ends the request part's content, and the trailing "--" marks the
        // closing delimiter.
        writeAscii(out, "\r\n--" + BOUNDARY + "--\r\n");
        return out.toByteArray();
    }

    /** POSTs the multipart request and returns the API response JSON. Throws on non-200. */
    private String post(String url, LinkedHashMap<String, String> fields, byte[] csrDer, String fileName) throws IOException {
        // The body is built in full before connecting so its exact length is known for
        // fixed-length streaming.
        byte[] body = buildMultipartBody(fields, csrDer, fileName);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(CONNECT_TIMEOUT_MS);
            con.setReadTimeout(READ_TIMEOUT_MS);
            con.setRequestProperty("content-type", "multipart/form-data; boundary=\"" + BOUNDARY + "\"");
            // This sends a Content-Length header instead of chunking; writing a different number
            // of bytes makes the connection throw.
            con.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(body);
            }
            int code = con.getResponseCode();
            // For a non-200 reply the error stream may be null, in which case readAll yields an
            // empty body.
            byte[] responseBytes = readAll(code == 200 ? con.getInputStream() : con.getErrorStream());
            String response = new String(responseBytes, StandardCharsets.UTF_8);
            if (code == 200) return response;
            if (code == 403) {
                throw new CertApiException("rate limited (403): " + response, true, false);
            }
            // Accepts both compact and spaced JSON, e.g. {"status":401,"code":303} or {"status":
            // 401, "code": 303}.
            boolean noEmail = (response.contains("\"status\":401") && response.contains("\"code\":303"))
                    || (response.contains("\"status\": 401") && response.contains("\"code\": 303"));
            throw new CertApiException("cert API error (" + code + "): " + response, false, noEmail);
        } finally {
            // Runs whether the call returns or throws, releasing the connection in both cases.
            con.disconnect();
        }
    }

    /**
     * Reads until end of stream and returns everything read; a null stream gives zero bytes.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) return new byte[0];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /**
     * Issues an Author certificate. Returns the API response JSON string.
     */
    public String issueAuthorCert(String token, String userId, byte[] csrDer) throws IOException {
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put("access_token", token);
        f.put("user_id", userId);
        f.put("platform", "VD");
        return post(authorUrl, f, csrDer, "author.csr");
    }

    /**
     * Issues a Distributor certificate. Calls v1 first, then v3 — the request is identical except
     * the URL; the v1 response and errors are ignored, only v3's response is returned.
     */
    public String issueDistributorCert(String token, String userId, String privilegeLevel, byte[] csrDer) throws IOException {
        // The same map is sent to both endpoints; post() only reads it.
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        f.put("access_token", token);
        f.put("user_id", userId);
        f.put("privilege_level", privilegeLevel);
        f.put("developer_type", "Individual");
        f.put("platform", "VD");
        try {
            // Any IOException from this call, including CertApiException, is dropped, so only the
            // second post's result or error reaches the caller.
            post(distributorV1Url, f, csrDer, "distributor.csr");
        } catch (IOException ignored) {
        } // v1 is best-effort
        return post(distributorV3Url, f, csrDer, "distributor.csr");
    }

    /**
     * Characters outside ASCII become '?' in the output.
     */
    private static void writeAscii(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        out.write(b, 0, b.length);
    }

    private static void writeUtf8(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }
}
