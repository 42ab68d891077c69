/*
 * Builds a PKCS#10 certification request by hand in DER and signs it with the caller's RSA key.
 * The two public builders each prepare a subject Name and an attributes block. They then hand both
 * to build(), which adds version 0 and the key's SubjectPublicKeyInfo, signs the resulting
 * CertificationRequestInfo with SHA512withRSA, and appends the algorithm identifier and signature.
 * Author requests carry only subject RDNs and an empty attribute set. Distributor requests carry a
 * fixed CN, an optional email RDN and an extension request holding a subjectAltName list of URIs.
 * All tag and length encoding is delegated to Asn1Der.
 */
package com.personal.iptv.tizen;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a PKCS#10 Certificate Signing Request (DER), signed with RSA SHA-512. Also returns the
 * PEM + the RSA keypair that signed it.
 */
final class Pkcs10CsrBuilder {

    private static final String OID_RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
    private static final String OID_SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    private static final String OID_EXTENSION_REQUEST = "1.2.840.113549.1.9.14";
    private static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";
    private static final String OID_EMAIL_ADDRESS = "1.2.840.113549.1.9.1";
    /**
     * GeneralName choice number for a URI; passed to contextPrimitive so each SAN entry gets a
     * context-specific primitive tag.
     */
    private static final int GENERAL_NAME_URI_TAG = 6; // uniformResourceIdentifier [6]

    /**
     * Maps the short keys used by the builders to attribute OIDs; "S" and "ST" map to the same
     * OID, so either spelling yields the same attribute.
     */
    private static final Map<String, String> RDN_OIDS = new LinkedHashMap<>();

    static {
        RDN_OIDS.put("CN", "2.5.4.3");
        RDN_OIDS.put("OU", "2.5.4.11");
        RDN_OIDS.put("O", "2.5.4.10");
        RDN_OIDS.put("L", "2.5.4.7");
        RDN_OIDS.put("S", "2.5.4.8");
        RDN_OIDS.put("ST", "2.5.4.8");
        RDN_OIDS.put("C", "2.5.4.6");
    }

    private Pkcs10CsrBuilder() {}

    /** A signed CSR: DER + PEM + the keypair that produced it. */
    public static final class Csr {
        /**
         * Complete CertificationRequest bytes; pem holds the same bytes in armored text, and
         * keyPair is the very object passed in, so the private key stays paired with the request.
         */
        final byte[] der;
        final String pem;
        final KeyPair keyPair;
        public Csr(byte[] der, String pem, KeyPair keyPair) {
            this.der = der;
            this.pem = pem;
            this.keyPair = keyPair;
        }
    }

    /**
     * Builds an Author CSR signed with the caller-provided RSA {@link KeyPair}. The subject holds the
     * RDNs (CN OU O L S C) whose values are non-empty.
     */
    public static Csr buildAuthorCsr(KeyPair keyPair, String cn, String ou, String o, String l,
                                     String s, String c) throws
            java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException,
            java.security.SignatureException {
        // Each entry is a {key, value} pair, and the order of these calls fixes the RDN order in
        // the encoded Name; given only cn and c, the Name has two RDNs, CN then C.
        List<String[]> subject = new ArrayList<>();
        putIfNotEmpty(subject, "CN", cn);
        putIfNotEmpty(subject, "OU", ou);
        putIfNotEmpty(subject, "O", o);
        putIfNotEmpty(subject, "L", l);
        putIfNotEmpty(subject, "S", s);
        putIfNotEmpty(subject, "C", c);

        // Each RDN is its own SET holding one AVA, so the Name is a flat sequence of single-valued
        // RDNs.
        byte[] subjectName = Asn1Der.sequence(concatRdns(subject)); // Name ::= SEQUENCE OF RDN
        // The attributes field is required even when empty, so a zero-length [0] constructed
        // element is still emitted.
        byte[] attributes = Asn1Der.tlv(0xA0, new byte[0]);          // [0] IMPLICIT — empty
        return build(keyPair, subjectName, attributes);
    }

    /**
     * Builds a Distributor CSR signed with the caller-provided RSA {@link KeyPair}.
     * Subject: CN=TizenSDK (+ E=<tizenEmail> if given); SAN URIs: URN:tizen:packageid= + URN:tizen:deviceid=<id> per device
     */
    public static Csr buildDistributorCsr(KeyPair keyPair, String tizenEmail, List<String> deviceIds) throws
            java.security.InvalidKeyException,
            java.security.NoSuchAlgorithmException,
            java.security.SignatureException {
        List<String[]> subject = new ArrayList<>();
        subject.add(new String[]{"CN", "TizenSDK"});
        byte[] subjectRdnBytes = concatRdns(subject);

        // The email RDN is appended after CN, so the Name becomes CN then E; a null or empty email
        // leaves CN alone.
        if (tizenEmail != null && !tizenEmail.isEmpty()) {
            // The email RDN value is IA5String (not UTF8String)
            byte[] emailAv = Asn1Der.set(Asn1Der.sequence(
                    Asn1Der.oid(OID_EMAIL_ADDRESS), Asn1Der.ia5String(tizenEmail)));
            // The RDNs are joined as raw bytes; the outer SEQUENCE is only added afterwards so
            // both RDNs land inside one Name.
            byte[] merged = new byte[subjectRdnBytes.length + emailAv.length];
            System.arraycopy(subjectRdnBytes, 0, merged, 0, subjectRdnBytes.length);
            System.arraycopy(emailAv, 0, merged, subjectRdnBytes.length, emailAv.length);
            subjectRdnBytes = merged;
        }
        byte[] subjectName = Asn1Der.sequence(subjectRdnBytes);

        // deviceIds must be non-null; an empty list still yields a SAN holding the packageid URI
        // alone.
        byte[] attributes = buildSanAttribute(deviceIds);
        return build(keyPair, subjectName, attributes);
    }

    private static byte[] buildSanAttribute(List<String> deviceIds) {
        List<byte[]> generalNames = new ArrayList<>();
        // The packageid URI always comes first and has nothing after the '='.
        generalNames.add(Asn1Der.contextPrimitive(GENERAL_NAME_URI_TAG, ascii("URN:tizen:packageid=")));
        for (String deviceId : deviceIds) {
            // Encoded as US-ASCII; String.getBytes replaces characters outside ASCII with '?', so
            // a device id is only carried exactly if it is plain ASCII.
            generalNames.add(Asn1Der.contextPrimitive(GENERAL_NAME_URI_TAG, ascii("URN:tizen:deviceid=" + deviceId)));
        }

        byte[] sanNames = Asn1Der.sequence(generalNames.toArray(new byte[0][])); // SEQUENCE OF GeneralName
        // The extension has no critical flag, so it defaults to non-critical; its extnValue is an
        // OCTET STRING wrapping the DER GeneralNames.
        byte[] sanExtension = Asn1Der.sequence(Asn1Der.oid(OID_SUBJECT_ALT_NAME), Asn1Der.octetString(sanNames));

        // Nesting is [0] { Attribute { extensionRequest OID, SET { Extensions { sanExtension } } }
        // }; with one device id, the single extension lists two URIs.
        return Asn1Der.tlv(0xA0, Asn1Der.sequence(Asn1Der.oid(OID_EXTENSION_REQUEST),
                Asn1Der.set(Asn1Der.sequence(sanExtension))));
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns the concatenated RDNs without the outer SEQUENCE so a caller can append more RDNs
     * before wrapping; values are always UTF8String.
     */
    private static byte[] concatRdns(List<String[]> subject) {
        byte[] out = new byte[0];
        for (String[] pair : subject) {
            byte[] ava = Asn1Der.sequence(Asn1Der.oid(RDN_OIDS.get(pair[0])), Asn1Der.utf8String(pair[1]));
            byte[] rdn = Asn1Der.set(ava); // RDN ::= SET OF AVA
            byte[] merged = new byte[out.length + rdn.length];
            System.arraycopy(out, 0, merged, 0, out.length);
            System.arraycopy(rdn, 0, merged, out.length, rdn.length);
            out = merged;
        }
        return out;
    }

    private static Csr build(KeyPair keyPair, byte[] subjectName, byte[] attributes) throws
            InvalidKeyException,
            NoSuchAlgorithmException,
            SignatureException {
        // The public key's standard encoding is used directly as the SubjectPublicKeyInfo; it must
        // be an RSA key because the signature below is SHA512withRSA.
        byte[] spki = keyPair.getPublic().getEncoded(); // SubjectPublicKeyInfo
        byte[] certReqInfo = Asn1Der.sequence(Asn1Der.integer(0), subjectName, spki, attributes);

        // The signature covers exactly these certReqInfo bytes, so nothing in them may change
        // after this point; a non-RSA private key throws InvalidKeyException from initSign.
        Signature sig = Signature.getInstance("SHA512withRSA");
        sig.initSign(keyPair.getPrivate());
        sig.update(certReqInfo);
        byte[] signature = sig.sign();

        // The AlgorithmIdentifier carries an explicit NULL parameter after the OID.
        byte[] sigAlgId = Asn1Der.sequence(Asn1Der.oid(OID_SHA512_WITH_RSA), Asn1Der.nullValue());
        byte[] csr = Asn1Der.sequence(certReqInfo, sigAlgId, Asn1Der.bitString(signature));

        // The END marker is appended straight after pemBody, with no line break added here.
        String pemBody = Base64Util.encodeWrapped(csr);


        StringBuilder pem = new StringBuilder();
        pem.append("-----BEGIN CERTIFICATE REQUEST-----\n");
        pem.append(pemBody);
        pem.append("-----END CERTIFICATE REQUEST-----\n");

        return new Csr(csr, pem.toString(), keyPair);
    }

    /**
     * Null and "" are treated alike: the RDN is omitted.
     */
    private static void putIfNotEmpty(List<String[]> subject, String key, String value) {
        if (value != null && !value.isEmpty()) subject.add(new String[]{key, value});
    }
}
