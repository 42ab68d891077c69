/*
 * Minimal DER encoders for the PKCS#10 requests that Pkcs10CsrBuilder assembles: each method
 * returns one complete tag-length-value, with definite lengths in short or long form.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/** Static DER building blocks. */
final class Asn1Der {
    private Asn1Der() {}

    static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int skip = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - skip));
            out.write(l, skip, l.length - skip);
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] sequence(byte[]... items) { return tlv(0x30, join(items)); }

    static byte[] set(byte[]... items) { return tlv(0x31, join(items)); }

    static byte[] oid(String dotted) {
        String[] p = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            byte[] tmp = new byte[10];
            int n = 0;
            do { tmp[n++] = (byte) (v & 0x7F); v >>>= 7; } while (v != 0);
            for (int k = n - 1; k >= 0; k--) out.write(tmp[k] | (k > 0 ? 0x80 : 0));
        }
        return tlv(0x06, out.toByteArray());
    }

    static byte[] utf8String(String s) { return tlv(0x0C, s.getBytes(StandardCharsets.UTF_8)); }

    static byte[] ia5String(String s) { return tlv(0x16, s.getBytes(StandardCharsets.US_ASCII)); }

    static byte[] contextPrimitive(int n, byte[] value) { return tlv(0x80 | n, value); }

    static byte[] octetString(byte[] value) { return tlv(0x04, value); }

    static byte[] integer(int v) { return tlv(0x02, BigInteger.valueOf(v).toByteArray()); }

    static byte[] nullValue() { return new byte[] {0x05, 0x00}; }

    static byte[] bitString(byte[] value) {
        byte[] v = new byte[value.length + 1];
        System.arraycopy(value, 0, v, 1, value.length);
        return tlv(0x03, v);
    }
}
