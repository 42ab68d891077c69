/*
 * Holds a certificate in PEM text alongside its key pair as DER bytes, and parses the PKCS#8
 * private key into a Java PrivateKey when asked. The byte arrays are stored as given, and
 * toPrivateKey parses them again on every call.
 */
package com.personal.iptv.tizen;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * A certificate in PEM form together with its RSA private key and public key in DER form.
 */
final class TizenCert {
    final String certPem;          // PEM public-key certificate
    final byte[] privateKeyPkcs8;  // PKCS#8 DER
    final byte[] publicKeyX509;    // X.509 SubjectPublicKeyInfo DER

    public TizenCert(String certPem, byte[] privateKeyPkcs8, byte[] publicKeyX509) {
        this.certPem = certPem;
        this.privateKeyPkcs8 = privateKeyPkcs8;
        this.publicKeyX509 = publicKeyX509;
    }

    /** Java-native private key (the key is RSA). */
    public PrivateKey toPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Throws InvalidKeySpecException if the stored bytes are not a valid RSA PKCS#8 key.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKeyPkcs8));
    }
}
