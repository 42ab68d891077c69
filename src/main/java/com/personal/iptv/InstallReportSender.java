/*
 * Builds a small JSON diagnostic report about an install attempt and POSTs it over HTTP. json()
 * truncates each field and quotes it with q(). post() sends the body and reduces any failure to a
 * -1 status. sendAsync() fills in the device fields and hands the finished JSON to a background
 * daemon thread through TaskRunnable.
 */
package com.personal.iptv;

import android.os.Build;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class InstallReportSender {
    private InstallReportSender() {}
    static final String URL_DEFAULT = "https://reports.example/api/v1/diag";
    private static void postDefault(String json) { post(URL_DEFAULT, json); }
    public static void postToDefault(String json) { postDefault(json); }
    /**
     * Upper limit on trace characters, counted from the end of the trace.
     */
    private static final int MAX_TRACE = 8000;
    /**
     * A null s becomes an empty string, and anything longer is cut to its first n characters, so
     * cut("abcdef", 4) gives "abcd".
     */
    private static String cut(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) : s;
    }
    public static String q(String s) {
        StringBuilder sb = new StringBuilder("\"");
        int n = s == null ? 0 : s.length();
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }
    /**
     * Field order is fixed. step, appVersion, os and model are cut to 40, 20, 40 and 60
     * characters, and kind is not cut. A 10000-character trace keeps characters 2000 to 9999.
     */
    public static String json(String kind, boolean ok, String step,
                              String appVersion, String os, String model, String trace) {
        if (trace == null) trace = "";
        // Keep only the tail of long traces.
        if (trace.length() > MAX_TRACE) trace = trace.substring(trace.length() - MAX_TRACE);
        StringBuilder j = new StringBuilder(256 + trace.length());
        j.append("{\"kind\":").append(q(kind));
        j.append(",\"ok\":").append(ok);
        j.append(",\"step\":").append(q(cut(step, 40)));
        j.append(",\"app_version\":").append(q(cut(appVersion, 20)));
        j.append(",\"os\":").append(q(cut(os, 40)));
        j.append(",\"model\":").append(q(cut(model, 60)));
        j.append(",\"trace\":").append(q(trace));
        j.append('}');
        return j.toString();
    }
    /**
     * Returns the HTTP status code, or -1 if an IOException or RuntimeException occurs, so callers
     * never see those exceptions.
     */
    public static int post(String urlStr, String json) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(urlStr).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Accept", "application/json");
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // The fixed length must equal body.length exactly, or the write fails and post returns
            // -1.
            c.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = c.getOutputStream()) { os.write(body); }
            return c.getResponseCode();
        } catch (IOException | RuntimeException ignored) {
            // Network or URL failure: reported as -1.
            return -1;
        } finally {
            // Runs on every path, including the failure path, so the connection is always
            // released.
            if (c != null) c.disconnect();
        }
    }
    /**
     * Adds a fixed app version string, the Android release and the device model, then sends
     * through TaskRunnable with mode 1.
     */
    public static void sendAsync(String kind, boolean ok, String step, String trace) {
        final String json = InstallReportSender.json(kind, ok, step, "8.0.3",
            "Android " + Build.VERSION.RELEASE, Build.MODEL, trace);
        Thread t = new Thread(new TaskRunnable(json, 1), "install-report");
        // As a daemon thread, the send does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }
}
