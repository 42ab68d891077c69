/*
 * Lists the MIME types to try for a source URL in order of preference, and builds the DLNA
 * protocolInfo text for a chosen type.
 */
package com.personal.iptv.cast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** DLNA protocolInfo strings and MIME type candidates. */
final class ProtocolInfo {

    static final String HLS = "application/vnd.apple.mpegurl";
    static final String MPEG_TS = "video/mp2t";
    static final String MP4 = "video/mp4";

    private ProtocolInfo() {}

    public static String protocolInfoFor(String mime) {
        return "http-get:*:" + mime + ":*";
    }

    /** The MIME types to try for a given source URL, best first. */
    public static List<String> candidates(String sourceUrl, boolean isLiveTs) {
        final List<String> out = new ArrayList<>();
        // A null URL becomes empty and, unless flagged live, falls to the last branch, giving MP4 and then MPEG-TS.
        final String url = sourceUrl == null ? "" : sourceUrl.toLowerCase(Locale.ROOT);
        // Substring checks run on the lower-cased URL, so ".../index.M3U8" matches here.
        if (url.contains("m3u8") || url.contains("mpegurl") || url.contains("hls")) {
            // A playlist URL.
            out.add(HLS);
            out.add(MPEG_TS);
        } else if (isLiveTs) {
            // A live MPEG-TS URL.
            out.add(MPEG_TS);
            // Every branch adds a second type as a fallback after the preferred one.
            out.add(HLS);
        } else {
            out.add(MP4);
            out.add(MPEG_TS);
        }
        return out;
    }
}
