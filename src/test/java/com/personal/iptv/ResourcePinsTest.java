/*
 * Reads public.xml as plain text and matches each pinned type, name and hex id with a regular
 * expression. The same-named field in the AppResources and R inner classes of that type must hold
 * that id.
 */
package com.personal.iptv;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/* The ids that public.xml pins are the ones that AppResources gives the code, and R agrees. */
public class ResourcePinsTest {
    @Test
    public void pinnedIdsMatchAppResourcesAndR() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/public.xml")), "UTF-8");
        Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"([\\w.]+)\" id=\"0x(\\w+)\"").matcher(xml);
        int n = 0;
        while (m.find()) {
            String field = m.group(2).replace('.', '_');
            // Parsing as a long accepts ids above Integer.MAX_VALUE, and the cast keeps the low 32
            // bits.
            int pinned = (int) Long.parseLong(m.group(3), 16);
            assertEquals(field, pinned, Class.forName("com.personal.iptv.AppResources$" + m.group(1)).getField(field).getInt(null));
            assertEquals(field, pinned, Class.forName("com.personal.iptv.R$" + m.group(1)).getField(field).getInt(null));
            n++;
        }
        // Fails if the pattern matched no entries.
        assertEquals(true, n > 0);
    }
}
