package com.personal.iptv;

import java.util.Locale;

/**
 * The sync identity hashes.
 */
final class SyncHash {

    private SyncHash() {}

    /** 32-bit FNV-1a, zero-padded hex. The uid built from it must stay stable
     *  across devices and releases, or users lose their synced data. */
    public static String fnv(String s) {
        int h = 0x811c9dc5;
        for (int i = 0; i < s.length(); i++) {
            h ^= s.charAt(i);
            h = (int) ((h & 0xffffffffL) * 0x01000193 & 0xffffffffL);
        }
        String t = Integer.toHexString(h);
        return "00000000".substring(t.length()) + t;
    }

    /** Null-guard, trim, lower-case, then strip trailing slashes, so
     *  "http://host/" and "http://host" give the same uid. */
    public static String normServer(String server) {
        String s = (server == null ? "" : server).trim().toLowerCase(Locale.ROOT);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    public static String uid(String server, String username, String password) {
        String s = normServer(server) + "|" + username + "|" + password;
        return fnv(s) + fnv(username + "#hooksha");
    }
}
