/*
 * Registers a JCA Provider named AndroidKeyStore with two services: a KeyStore whose entries live
 * in the static KEYS map, and an AES KeyGenerator that puts each key it makes into the same map
 * under the alias read from its parameter spec. Plugin calls install() whenever Robolectric sets
 * up application state, and install adds the provider only when no provider of that name is
 * registered, so repeated setups reuse the one first added. Keys leave KEYS only through the
 * store's engineDeleteEntry.
 */
package com.personal.iptv;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/*
 * Test stand-in for the device's "AndroidKeyStore", which Robolectric does not provide: a JCA provider of that name
 * holding AES keys in memory, so SessionStore's MasterKey and EncryptedSharedPreferences run unchanged in tests.
 * Keys are made by the software provider; the hardware protection of a real device is what it stands in for.
 * Robolectric installs it before each test's application starts (Plugin, listed in META-INF/services).
 */
public final class DeviceKeyStore extends Provider {
    /**
     * Shared by Generator and Store, so a generated key can then be looked up by alias.
     * ConcurrentHashMap rejects null keys, so generating before engineInit has set an alias
     * throws.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    /**
     * Each service entry maps a type and algorithm to a nested class by name. The JCA framework
     * creates that class through its no-argument constructor when this provider is asked for an
     * AndroidKeyStore KeyStore or an AES KeyGenerator.
     */
    public DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "test stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /**
     * The lock and the null check together keep concurrent setups from registering the name twice.
     * addProvider appends at the lowest preference, so other providers still serve AES requests
     * that name no provider.
     */
    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    /**
     * Hooked in before each test's application is set up, so the provider is present before any
     * code asks for a master key.
     */
    public static final class Plugin implements TestEnvironmentLifecyclePlugin {
        @Override public void onSetupApplicationState() { install(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;

        /**
         * Reads the alias and key size by reflection instead of casting the spec. Any reflective
         * failure, such as a spec without these methods, becomes IllegalArgumentException. A size
         * of zero or less keeps the 256-bit default.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {  // android.security.keystore.KeyGenParameterSpec, read by reflection: it may come from another sandbox
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (size > 0) bits = size;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }
        /**
         * These forms carry no alias to store the key under, so they are refused.
         */
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException("needs a KeyGenParameterSpec"); }
        /**
         * The key has bits / 8 bytes, 32 for the default 256. Each call makes a fresh random key
         * and replaces any key already held under the same alias.
         */
        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[bits / 8];
            new SecureRandom().nextBytes(raw);
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    /**
     * Backed entirely by KEYS. Load and store do nothing and passwords are ignored, so the
     * contents are whatever the generator or engineSetKeyEntry has put there. No certificates are
     * kept, so certificate lookups give null.
     */
    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * No creation time is recorded, so an existing alias reports the moment of the call.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the live key set of the concurrent map, which does not throw if entries
         * change during iteration.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
