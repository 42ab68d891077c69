/*
 * Adds two Arabic-to-English pairs for shelf labels to a caller's map, with Arabic as the key. Its
 * Ramadan series entry repeats one from another block with identical English.
 */
package com.personal.iptv;

import java.util.Map;

// Arabic UI strings paired with their English translations.
final class I18nShelves {

    /** Arabic text followed by its English translation, pair by pair. */
    static final String[] KV = {
    "مسلسلات رمضان", "Ramadan series",
    "فاضل", "Left",

    };

    private I18nShelves() {
    }

    /** Adds each Arabic → English pair of this block to the map. */
    public static void into(Map<String, String> map) {
        for (int i = 0; i + 1 < KV.length; i += 2) {
            map.put(KV[i], KV[i + 1]);
        }
    }
}
