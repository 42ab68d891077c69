package com.personal.iptv;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/* Quality variants of one live channel merge into one entry, best first; same-named categories share an id. */
public class ChannelMergeTest {
    @Test
    public void variantsMergeBestFirst() {
        Map<String, ChannelMerge.Group> groups = ChannelMerge.group(Arrays.asList(
                new ChannelMerge.Raw(1, "beIN Sports 1 HD", "ts", "7", null),
                new ChannelMerge.Raw(2, "BEIN SPORTS 1 FHD", "ts", "7", null),
                new ChannelMerge.Raw(3, "beIN Sports 1 SD", "ts", "7", null),
                new ChannelMerge.Raw(4, "Al Jazeera", "ts", "8", null)));
        assertEquals(2, groups.size());
        ChannelMerge.Group g = groups.values().iterator().next();
        assertEquals(3, g.variants.size());
        assertEquals(2, g.variants.get(0).id);
        assertEquals(1, g.variants.get(1).id);
        assertEquals(3, g.variants.get(2).id);

        List<ChannelMerge.Cat> cats = ChannelMerge.categories(Arrays.asList(
                new String[]{"1", "Sports HD"}, new String[]{"2", "Sports FHD"}, new String[]{"3", "News"}));
        assertEquals(2, cats.size());
        assertEquals("1,2", cats.get(0).id);
    }

    @Test
    public void decimalMegabitRateIsReadAsWritten() {
        assertEquals(1.5, ChannelMerge.parse("MBC 1 1.5M").rate, 0.001);
    }
}
