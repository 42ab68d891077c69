/*
 * Queries a Tizen TV over HTTP and turns its JSON reply into an immutable value with three string
 * fields. fetch builds the port-8001 URL and hands it to fetchUrl, which reads the body, passes
 * the text to parse and logs the result through TizenDiag. fetchUrl returns null on any non-200
 * status or exception. parse extracts fields by regular expression rather than with a JSON parser,
 * so a missing field becomes an empty string, never null. The two predicates then answer
 * developer-mode questions without touching the network.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the TV's model and developer mode status from its REST API on port 8001. */
public final class TizenTvInfo {

    /** developerMode as reported by the TV ("0" means off). Empty when the field was absent. */
    public final String developerMode;
    /** The host IP the TV has configured for developer mode. Empty when the field was absent. */
    public final String developerIp;
    /** TV model name. Empty when the field was absent. */
    public final String model;

    public TizenTvInfo(String developerMode, String developerIp, String model) {
        this.developerMode = developerMode;
        this.developerIp = developerIp;
        this.model = model;
    }

    /**
     * Fetches {@code http://<host>:8001/api/v2/}. Returns null when the TV does not answer with
     * HTTP 200 or the request fails.
     */
    public static TizenTvInfo fetch(String host, int timeoutMs) {
        return fetchUrl("http://" + host + ":8001/api/v2/", timeoutMs);
    }

    public static TizenTvInfo fetchUrl(String url, int timeoutMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            // Only an exact 200 counts, so a 204 or an unfollowed redirect both end in null.
            if (conn.getResponseCode() != 200) {
                TizenDiag.log("tv info: HTTP " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                // Stops reading once 64 KiB have been collected.
                while ((n = in.read(buf)) >= 0 && out.size() < 65536) {
                    out.write(buf, 0, n);
                }
            }
            // parse never returns null, so the log line below cannot fail on a missing field.
            TizenTvInfo info = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
            TizenDiag.log("tv info: model=" + info.model
                    + " developerMode=" + info.developerMode
                    + " developerIP=" + info.developerIp);
            return info;
        } catch (IOException | RuntimeException e) {
            TizenDiag.log("tv info unavailable", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Finds the first "name" : "value" pair whose value is a quoted string with no inner quotes.
     * For {"developerMode":"1"} and the name developerMode it returns 1, while a numeric or
     * boolean value, or a null json, yields the empty string.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"")
                .matcher(json == null ? "" : json);
        return m.find() ? m.group(1) : "";
    }

    public static TizenTvInfo parse(String json) {
        return new TizenTvInfo(field(json, "developerMode"), field(json, "developerIP"), field(json, "modelName"));
    }

    public boolean developerModeOff() {
        // An absent field, which is stored as an empty string, does not count as off.
        return "0".equals(developerMode);
    }

    /** True when the TV reports a developer host IP that differs from the given one. */
    public boolean hostIpMismatch(String hostIp) {
        // An absent developerIP or a null hostIp both yield false.
        return !developerIp.isEmpty() && hostIp != null && !developerIp.equals(hostIp);
    }
}
