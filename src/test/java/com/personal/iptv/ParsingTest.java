/*
 * Feeds raw M3U and XMLTV text to M3uClient.parse and EpgXml.unescape and checks the edge cases
 * that servers produce.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/* Playlist and guide text as servers send it: stray blank lines in an M3U, character references in XMLTV. */
public class ParsingTest {
    @Test
    public void m3uLineOfSpacesBeforeTheUrlKeepsTheUrl() throws Exception {
        // The line of spaces between #EXTINF and the URL must be skipped, not taken as the stream
        // URL.
        String playlist = "#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\n   \nhttp://host/live/1.ts\n";
        M3uClient.Result r = M3uClient.parse(new ByteArrayInputStream(playlist.getBytes(StandardCharsets.UTF_8)), 0);
        assertEquals(1, r.live.size());
        assertEquals("http://host/live/1.ts", r.urlByKey.get(r.live.get(0).key()));
    }

    @Test
    public void xmltvReferencesBeyondTheBasicPlaneAndOverlongNumbers() {
        // Hex 1F3C6 and decimal 127942 are the same code point above U+FFFF, so each reference
        // must become a surrogate pair.
        assertEquals("\uD83C\uDFC6 Final \uD83C\uDFC6", EpgXml.unescape("&#x1F3C6; Final &#127942;"));
        // A number too long for an int and a code point past U+10FFFF are both left as written,
        // not dropped or mangled.
        assertEquals("&#99999999999; &#x110000;", EpgXml.unescape("&#99999999999; &#x110000;"));
    }
}
