/*
 * Produces a signed Tizen widget package by unzipping the input, building two XML-DSig signature
 * files as plain strings and zipping everything again. sign drives the flow: it normalises both
 * chains to DER, logs them, strips old signature files, then calls buildSignatureXml for the
 * author over the sorted content files and again for the distributor over the new author file plus
 * those files. buildSignatureXml digests entries with SHA-512, digests the property Object,
 * RSA-signs the SignedInfo text and assembles the Signature element. The order matters because the
 * distributor digest covers the finished author file bytes.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Signs a Tizen wgt with an author signature and a distributor signature. */
 final class WgtSigner {
    private WgtSigner() {}

    /**
     * Both names are removed from the input before signing and written back afterwards, so an
     * already signed package gets fresh signatures and its stale ones are never digested.
     */
    static final String AUTHOR_FILE = "author-signature.xml";
    static final String DIST_FILE = "signature1.xml";
    static final String ROLE_AUTHOR = "http://www.w3.org/ns/widgets-digsig#role-author";
    static final String ROLE_DISTRIBUTOR = "http://www.w3.org/ns/widgets-digsig#role-distributor";

    /**
     * These URIs are written verbatim into the generated XML as namespaces and algorithm
     * identifiers.
     */
    private static final String DSP_NS = "http://www.w3.org/2009/xmldsig-properties";
    private static final String WIDGETS = "http://www.w3.org/ns/widgets-digsig#";
    private static final String PROFILE = WIDGETS + "profile";
    private static final String SHA512_DIGEST_METHOD = "http://www.w3.org/2001/04/xmlenc#sha512";
    private static final String RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
    private static final String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    private static final String C14N11 = "http://www.w3.org/2006/12/xml-c14n11";
    private static final String DS_NS = "http://www.w3.org/2000/09/xmldsig#";

    public static final class Entry {
        final String name;
        final byte[] bytes;
        public Entry(String name, byte[] bytes) { this.name = name; this.bytes = bytes; }
    }

    private static byte[] sha512(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-512").digest(data);
    }

    private static String base64(byte[] data) {
        return Base64Util.encode(data);
    }

    /** Escapes a string for use in an XML attribute value. */
    private static String xmlAttrEscape(String s) {
        // The ampersand is replaced first so that entities added by the later replacements are not
        // escaped again; a&<b becomes a&amp;&lt;b.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Percent-encodes each UTF-8 byte using uppercase hex, leaving only the unreserved chars
     * (A-Za-z0-9-_.~) alone; '/' becomes %2F.
     */
    public static String uriEncode(String name) {
        StringBuilder sb = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            // Masking turns the signed byte into 0..255, so a non-ASCII character such as é, with
            // UTF-8 bytes C3 A9, is written as %C3%A9 rather than from a negative value.
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '~') {
                sb.append((char) c);
            } else {
                sb.append('%');
                // Character.forDigit gives lowercase letters, hence the upper-casing; a path like
                // res/a b.js becomes res%2Fa%20b.js.
                sb.append(Character.toUpperCase(Character.forDigit(c >> 4, 16)));
                sb.append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    /**
     * Returns file entries keyed by name in archive order and skips directories. A name that
     * appears twice keeps its first position but takes the later content, because re-putting a key
     * into a LinkedHashMap keeps its insertion order.
     */
    private static LinkedHashMap<String, byte[]> unzip(byte[] zip) throws IOException {
        LinkedHashMap<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = zis.read(buf)) >= 0; ) o.write(buf, 0, n);
                out.put(e.getName(), o.toByteArray());
            }
        }
        return out;
    }

    /**
     * Writes entries in map order with ZipOutputStream's default deflate method; sign relies on
     * this order to place the two signature files after the content.
     */
    private static byte[] rezip(LinkedHashMap<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                zos.putNextEntry(new ZipEntry(f.getKey()));
                zos.write(f.getValue());
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /**
     * Returns the Object holding the profile, role and empty identifier properties, each targeting
     * the signature's Id. The string is digested exactly as built, with no whitespace and an end
     * tag on every empty element, so any formatting change changes the prop digest.
     */
    private static String buildPropObject(String id, String role) {
        String t = "#" + id;
        return "<Object Id=\"prop\">"
                + "<SignatureProperties xmlns:dsp=\"" + DSP_NS + "\">"
                + "<SignatureProperty Id=\"profile\" Target=\"" + t + "\">"
                + "<dsp:Profile URI=\"" + PROFILE + "\"></dsp:Profile></SignatureProperty>"
                + "<SignatureProperty Id=\"role\" Target=\"" + t + "\">"
                + "<dsp:Role URI=\"" + role + "\"></dsp:Role></SignatureProperty>"
                + "<SignatureProperty Id=\"identifier\" Target=\"" + t + "\"><dsp:Identifier></dsp:Identifier></SignatureProperty>"
                + "</SignatureProperties></Object>";
    }

    /** Describes a cert, flagging whether the supplied CA signed it. */
    public static String describeChain(String label, byte[] leafDer, byte[] caDer) {
        // Never throws: an unreadable leaf yields a message, and an unreadable CA only appends a
        // note. Validity is printed in seconds since the epoch, and signed-by-it is true only when
        // the leaf's signature verifies against the CA's public key.
        try {
            CertificateFactory f = CertificateFactory.getInstance("X.509");
            X509Certificate leaf = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(leafDer));
            String out = label + " cert: issuer=" + leaf.getIssuerX500Principal().getName()
                    + " valid " + (leaf.getNotBefore().getTime() / 1000) + ".." + (leaf.getNotAfter().getTime() / 1000)
                    + " alg=" + leaf.getSigAlgName() + " der=" + leafDer.length;
            try {
                X509Certificate ca = (X509Certificate) f.generateCertificate(new ByteArrayInputStream(caDer));
                boolean byBundle;
                try { leaf.verify(ca.getPublicKey()); byBundle = true; } catch (Exception ex) { byBundle = false; }
                out += " | bundled CA=" + ca.getSubjectX500Principal().getName() + " signed-by-it=" + byBundle;
            } catch (Exception caError) { out += " | bundled CA unreadable: " + caError; }
            return out;
        } catch (Exception e) {
            return label + " cert unreadable: " + e;
        }
    }

    /** Decodes the DER of the first PEM certificate block in the text. */
    public static byte[] firstCertDer(String text) {
        String begin = "-----BEGIN CERTIFICATE-----", end = "-----END CERTIFICATE-----";
        // Only the first BEGIN marker and the first END marker are used, so any further
        // certificates in the text are ignored.
        int b = text.indexOf(begin), e = text.indexOf(end);
        if (b < 0 || e < 0) throw new IllegalArgumentException("no PEM certificate found");
        b += begin.length();
        return Base64Util.decode(text.substring(b, e));
    }

    // ===== signature-file assembly =====

    private static byte[] buildSignatureXml(
            String signatureId, String role, List<String> refUris,
            Map<String, byte[]> contents, PrivateKey key, byte[] leafDer, byte[] caDer)
            throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

        StringBuilder si = new StringBuilder();
        // Each reference URI is the percent-encoded entry name, and its DigestValue is the Base64
        // SHA-512 of the raw entry bytes; every name in refUris must be a key of contents.
        for (String uri : refUris) {
            byte[] data = contents.get(uri);
            si.append("<Reference URI=\"").append(xmlAttrEscape(uriEncode(uri))).append("\">\n")
              .append("<DigestMethod Algorithm=\"").append(SHA512_DIGEST_METHOD).append("\"></DigestMethod>\n")
              .append("<DigestValue>").append(base64(sha512(data))).append("</DigestValue>\n")
              .append("</Reference>\n");
        }
        String propObj = buildPropObject(signatureId, role);
        // The prop Object is digested with the dsig default namespace it has inside <Signature>.
        String propObjNs = propObj.replaceFirst("^<Object ", "<Object xmlns=\"" + DS_NS + "\" ");
        // No canonicaliser runs here, so the declared C14N 1.1 transform only holds because
        // buildPropObject already emits that form.
        String propDigest = base64(sha512(propObjNs.getBytes(StandardCharsets.UTF_8)));
        si.append("<Reference URI=\"#prop\">\n")
          .append("<Transforms>\n<Transform Algorithm=\"").append(C14N11).append("\"></Transform>\n</Transforms>\n")
          .append("<DigestMethod Algorithm=\"").append(SHA512_DIGEST_METHOD).append("\"></DigestMethod>\n")
          .append("<DigestValue>").append(propDigest).append("</DigestValue>\n")
          .append("</Reference>\n");

        // The same body text goes into the signed bytes and into the emitted element, so the two
        // cannot drift apart.
        String signedInfoBody = "\n<CanonicalizationMethod Algorithm=\"" + EXC_C14N + "\"></CanonicalizationMethod>\n"
                + "<SignatureMethod Algorithm=\"" + RSA_SHA512 + "\"></SignatureMethod>\n" + si;
        // The signed bytes declare the dsig default namespace on SignedInfo because the copy
        // written below inherits that namespace from Signature, and exclusive canonicalisation
        // renders it on SignedInfo.
        String signedInfo = "<SignedInfo xmlns=\"" + DS_NS + "\">" + signedInfoBody + "</SignedInfo>";

        Signature sig = Signature.getInstance("SHA512withRSA");
        sig.initSign(key);
        sig.update(signedInfo.getBytes(StandardCharsets.UTF_8));
        String sigVal = base64(sig.sign());

        StringBuilder x = new StringBuilder();
        // The Id written here is what every prop property Targets as #signatureId.
        x.append("<Signature xmlns=\"").append(DS_NS).append("\" Id=\"").append(signatureId).append("\">\n");
        x.append("<SignedInfo>").append(signedInfoBody).append("</SignedInfo>\n");
        x.append("<SignatureValue>\n").append(sigVal).append("\n</SignatureValue>\n");
        // KeyInfo lists the leaf first and then the chain certificate, both as Base64 DER.
        x.append("<KeyInfo>\n<X509Data>\n")
         .append("<X509Certificate>\n").append(base64(leafDer)).append("\n</X509Certificate>\n")
         .append("<X509Certificate>\n").append(base64(caDer)).append("\n</X509Certificate>\n")
         .append("</X509Data>\n</KeyInfo>\n");
        // The Object is appended without its own xmlns; inside Signature it inherits the dsig
        // namespace, which is why the digest above added that declaration.
        x.append(propObj).append('\n').append("</Signature>");
        return x.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Signs the wgt's content files twice (author first, then distributor over that result),
     * returning the final re-zipped wgt bytes.
     * Each chain may be given as PEM or as DER.
     */
    public static byte[] sign(byte[] plainWgt,
                              TizenCert author, byte[] authorChainBytes,
                              TizenCert dist, byte[] distChainBytes)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException, SignatureException,
            InvalidKeySpecException {

        // The chains are converted first so that describeChain and buildSignatureXml both receive
        // DER.
        byte[] authorChainDer = toDer(authorChainBytes);
        byte[] distChainDer = toDer(distChainBytes);
        TizenDiag.log(describeChain("author", firstCertDer(author.certPem), authorChainDer));
        TizenDiag.log(describeChain("distributor", firstCertDer(dist.certPem), distChainDer));

        LinkedHashMap<String, byte[]> files = unzip(plainWgt);
        // When the stale signature files are re-added below, they move to the end of the archive
        // order.
        files.remove(AUTHOR_FILE);
        files.remove(DIST_FILE);

        List<String> authorRefs = new ArrayList<>(files.keySet());
        // Natural String order sorts the author references by UTF-16 code unit, whatever the
        // archive layout.
        Collections.sort(authorRefs);
        byte[] authorSigFile = buildSignatureXml(
                "AuthorSignature", ROLE_AUTHOR, authorRefs, files,
                author.toPrivateKey(), firstCertDer(author.certPem), authorChainDer);
        // The author file must be in files before the distributor pass, because its bytes are
        // looked up and digested there.
        files.put(AUTHOR_FILE, authorSigFile);

        // Distributor signs the author file plus everything else (author-signature.xml first, then the rest).
        List<String> distRefs = new ArrayList<>();
        distRefs.add(AUTHOR_FILE);
        // signature1.xml is not in this list, so the distributor signature never covers itself.
        distRefs.addAll(authorRefs);
        byte[] distSigFile = buildSignatureXml(
                "DistributorSignature", ROLE_DISTRIBUTOR, distRefs, files,
                dist.toPrivateKey(), firstCertDer(dist.certPem), distChainDer);
        files.put(DIST_FILE, distSigFile);

        return rezip(files);
    }

    /** If the input is PEM (text), decode its first certificate; otherwise treat as already DER. */
    public static byte[] toDer(byte[] maybePem) {
        // ISO-8859-1 maps every byte to one char, so binary DER decodes without error and the
        // marker search sees the raw bytes. For PEM input only the first certificate is kept.
        String s = new String(maybePem, StandardCharsets.ISO_8859_1);
        return s.contains("-----BEGIN CERTIFICATE-----") ? firstCertDer(s) : maybePem;
    }
}
