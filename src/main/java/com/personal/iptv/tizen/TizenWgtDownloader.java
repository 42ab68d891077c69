/*
 * Fetches a wgt package over HTTP or HTTPS and returns its whole body as a byte array, applying
 * the same timeout to connecting and to each read.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP(S) download of the wgt. */
final class TizenWgtDownloader {
    private TizenWgtDownloader() {}

    public static byte[] download(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "ExampleApp-Android-TizenInstall/1.0");
        try {
            int code = c.getResponseCode();
            // Any final status other than 200 becomes an IOException, so callers never receive an
            // error page as package bytes.
            if (code != 200) {
                throw new IOException("Download failed: HTTP " + code);
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // There is no size cap, so the whole response is held in memory.
                while ((n = in.read(buf)) >= 0) {
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }
}
