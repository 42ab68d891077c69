/*
 * Base64 for the signer, the CSR builder and the sdb public key. decode takes PEM bodies as they
 * come back from the certificate API: line breaks, and the JSON escapes \n, \r and \/, are dropped.
 */
package com.personal.iptv.tizen;

import java.util.Base64;

/** Standard Base64 with the line shapes the callers need. */
final class Base64Util {
    private Base64Util() {}

    static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Lines of 64 characters, each ending in a newline, the last one included. */
    static String encodeWrapped(byte[] data) {
        String s = encode(data);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 64) {
            sb.append(s, i, Math.min(s.length(), i + 64)).append('\n');
        }
        return sb.toString();
    }

    static byte[] decode(String text) {
        String s = text.replace("\\n", "").replace("\\r", "").replace("\\/", "/");
        return Base64.getMimeDecoder().decode(s.replaceAll("\\s", ""));
    }
}
