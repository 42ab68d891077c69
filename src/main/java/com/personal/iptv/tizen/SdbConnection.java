/*
 * Opens a TCP connection to the TV and performs the SDB handshake before returning a usable
 * connection. connect retries only when the TV drops the link mid-handshake, and handshake answers
 * the TV's AUTH challenges with a signature or, failing that, the public key. After the handshake,
 * openStream and SdbStream exchange SdbMessage frames through writeMessage and readFor over one
 * shared socket. The RSA key is loaded from or written to keyFile once per process and then
 * cached, so setKeyFile must be called before the first connect that needs to authenticate.
 */
package com.personal.iptv.tizen;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * SDB transport over a raw TCP socket to the TV.
 *
 * Handshake = CNXN exchange with RSA token signing (AUTH_TOKEN → AUTH_SIGNATURE)
 * and, if the signature is not accepted, AUTH_PUBLICKEY which asks the TV to
 * allow the new key.
 */
final class SdbConnection implements AutoCloseable {

    private static final int VERSION = 0x01000000;
    private static final int MAX_DATA = 4096;               // advertised in CNXN; the TV's reply can only lower it
    private static final String BANNER = "host::sdb-net-client";
    private static final int CONNECT_ATTEMPTS = 3;

    private static final int AUTH_TOKEN = 1;
    private static final int AUTH_SIGNATURE = 2;
    private static final int AUTH_PUBLICKEY = 3;

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    /**
     * Stream ids handed out by openStream start at 1 and only increase, so no two streams on this
     * connection share an id.
     */
    private final AtomicInteger nextLocalId = new AtomicInteger(1);

    /**
     * Per-frame payload limit for outbound WRTEs; it stays at MAX_DATA until the TV's CNXN reply
     * lowers it.
     */
    private volatile int remoteMaxData = MAX_DATA;

    /** Persisted key file, so the TV sees the same key on every connect. */
    private static volatile File keyFile;

    /**
     * Guarded by the class lock in adbKey; once set, later setKeyFile calls no longer change the
     * key in use.
     */
    private static KeyPair cachedKey;

    private SdbConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    private static final int PUBKEY_ACCEPT_TIMEOUT_MS = 60000;   // user has 60s to tap Allow

    /** The TV dropped the connection before completing the handshake.
     *  Retryable, distinct from a real answer like an authentication refusal. */
    public static final class HandshakeDropped extends IOException {
        public HandshakeDropped(String detail) {
            super(detail);
        }
    }

    /** Returns a connected connection only after the handshake succeeds. A dropped
     *  handshake is retried a few times; any other failure is thrown at once. */
    @SneakyThrows
    public static SdbConnection connect(String host, int port, int timeoutMs) {
        // Backoff grows linearly: 700 ms after the first drop, 1400 ms after the second, and no
        // sleep after the last attempt.
        long gapMs = 700;
        HandshakeDropped lastDrop = null;
        for (int attempt = 1; attempt <= CONNECT_ATTEMPTS; attempt++) {
            Socket socket = new Socket();
            try {
                TizenDiag.log("attempt " + attempt + ": tcp connect " + host + ":" + port);
                socket.connect(new InetSocketAddress(host, port), timeoutMs);
                // The same timeout also bounds each handshake read; a read timeout is not a
                // SocketException and lacks the "closed" message, so it is thrown at once rather
                // than retried.
                socket.setSoTimeout(timeoutMs);
                TizenDiag.log("tcp open, our source address = "
                        + socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort());
                SdbConnection conn = new SdbConnection(socket);
                conn.handshake(timeoutMs);
                TizenDiag.log("handshake ok, maxData=" + conn.remoteMaxData);
                return conn;
            } catch (HandshakeDropped drop) {
                lastDrop = drop;
                TizenDiag.log("attempt " + attempt + " dropped", drop);
                closeQuietly(socket);
                // Each attempt uses a fresh Socket, because the dropped one has already been
                // closed.
                if (attempt < CONNECT_ATTEMPTS) sleep(gapMs * attempt);
            } catch (IOException failure) {
                TizenDiag.log("attempt " + attempt + " failed", failure);
                closeQuietly(socket);
                throw failure;
            }
        }
        // Reached only when every attempt ended in HandshakeDropped, so lastDrop is non-null here.
        throw lastDrop;
    }

    private void handshake(int timeoutMs) throws IOException {
        // A connection dropped while waiting for the reply surfaces as the retryable
        // HandshakeDropped (see readHandshakeMessage).
        writeMessage(new SdbMessage(SdbMessage.A_CNXN, VERSION, MAX_DATA,
                BANNER.getBytes(StandardCharsets.US_ASCII)));
        // Logs the frame size: the 24-byte header plus 20 ASCII banner bytes gives 44.
        TizenDiag.log("sent CNXN (" + (SdbMessage.HEADER_LEN + BANNER.length()) + " bytes)");
        // The first AUTH token is answered with a signature; any later token means that signature
        // was not accepted.
        boolean signedOnce = false;
        while (true) {
            SdbMessage reply = readHandshakeMessage();
            TizenDiag.log("TV replied " + name(reply.command) + " arg0=" + reply.arg0
                    + " arg1=" + reply.arg1 + " dataLen=" + reply.data.length);
            if (reply.command == SdbMessage.A_CNXN) {
                // Device is now online; negotiated output cap = min(theirs, ours).
                remoteMaxData = reply.arg1 > 0 ? Math.min(MAX_DATA, reply.arg1) : MAX_DATA;
                // Restores the caller's timeout, undoing the 60-second wait that may have been set
                // while the TV showed its allow prompt.
                socket.setSoTimeout(timeoutMs);   // read deadline now that we're online
                return;
            }
            if (reply.command != SdbMessage.A_AUTH) {
                throw new IOException("Unexpected reply to CNXN: 0x"
                        + Integer.toHexString(reply.command));
            }
            if (reply.arg0 != AUTH_TOKEN) {
                // Anything but a token to sign means the TV will not authenticate this host.
                throw new IOException("TV asked to authenticate — this phone's IP is probably "
                        + "not the TV's configured Host PC IP (Apps → 12345 → Developer mode), "
                        + "or the TV needs a restart");
            }
            // Loaded or generated on first use, then reused from cachedKey.
            KeyPair key = adbKey();
            if (!signedOnce) {
                writeMessage(new SdbMessage(SdbMessage.A_AUTH, AUTH_SIGNATURE, 0, sign(key, reply.data)));
                signedOnce = true;
            } else {
                // Signature rejected: offer the public key so the TV asks to allow it.
                byte[] blob = (Base64Util.encode(
                        androidPublicKey((RSAPublicKey) key.getPublic())) + " user@phone\0")
                        .getBytes(StandardCharsets.US_ASCII);
                // After this, the loop keeps reading: the TV's CNXN means the key was allowed, and
                // another token sends the public key again.
                writeMessage(new SdbMessage(SdbMessage.A_AUTH, AUTH_PUBLICKEY, 0, blob));
                // Give the user time to answer the prompt on the TV.
                socket.setSoTimeout(PUBKEY_ACCEPT_TIMEOUT_MS);
            }
        }
    }

    @SneakyThrows
    public SdbStream openStream(String destination) {
        // getAndIncrement gives each concurrent caller its own id.
        int localId = nextLocalId.getAndIncrement();
        byte[] body = (destination + "\0").getBytes(StandardCharsets.US_ASCII);
        writeMessage(new SdbMessage(SdbMessage.A_OPEN, localId, 0, body));
        // Frames for other stream ids that arrive meanwhile are discarded by readFor, not queued.
        SdbMessage reply = readFor(localId);
        if (reply.command == SdbMessage.A_CLSE) {
            throw new IOException("TV refused to open service '" + destination + "'");
        }
        if (reply.command != SdbMessage.A_OKAY) {
            throw new IOException("Unexpected reply to OPEN: 0x" + Integer.toHexString(reply.command));
        }
        // The TV's OKAY carries its own id for this stream in arg0; SdbStream sends it back as
        // arg1 on every frame.
        return new SdbStream(this, localId, reply.arg0);
    }

    public int remoteMaxData() {
        return remoteMaxData;
    }

    @SneakyThrows
    public synchronized void writeMessage(SdbMessage message) {
        // Synchronized so that frames from concurrent writers are never interleaved on the socket.
        out.write(message.encode());
        out.flush();
    }

    /** Skips frames addressed to other streams. */
    public SdbMessage readFor(int localId) throws IOException {
        while (true) {
            SdbMessage message = readMessage();
            // Replies address our stream in arg1, which is where the TV puts our local id.
            if (message.arg1 == localId) return message;
            TizenDiag.log("skipped stale " + name(message.command)
                    + " for stream " + message.arg1 + " (waiting for " + localId + ")");
        }
    }

    public synchronized SdbMessage readMessage() throws IOException {
        int[] header = SdbMessage.decodeHeader(readExactly(SdbMessage.HEADER_LEN));
        int payloadLen = header[3];
        // The check uses MAX_DATA rather than remoteMaxData, because we advertised MAX_DATA as our
        // receive limit in CNXN.
        if (payloadLen > MAX_DATA) {
            throw new IOException("TV sent a " + payloadLen + "-byte payload, above the "
                    + MAX_DATA + "-byte maximum");
        }
        // A length of zero yields an empty array, so callers never see null data.
        byte[] data = payloadLen > 0 ? readExactly(payloadLen) : new byte[0];
        return new SdbMessage(header[0], header[1], header[2], data);
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ------------------------------------------------------------------
    // Auth key (Android adb wire format)
    // ------------------------------------------------------------------

    public static void setKeyFile(File file) {
        // Takes effect only until the first key is loaded or generated, because adbKey returns
        // cachedKey after that.
        keyFile = file;
    }

    /** Reads exactly {@code count} bytes, failing if the TV closes the connection first. */
    private byte[] readExactly(int count) throws IOException {
        byte[] buf = new byte[count];
        int off = 0;
        while (off < count) {
            int n;
            try {
                n = in.read(buf, off, count - off);
            } catch (IOException e) {
                TizenDiag.log("read failed after " + off + "/" + count + " bytes", e);
                throw e;
            }
            if (n < 0) {
                TizenDiag.log("TV closed after " + off + "/" + count + " bytes");
                // readHandshakeMessage matches this exact text to classify the failure as
                // retryable, so the two strings must stay identical.
                throw new IOException("TV closed the connection");
            }
            off += n;
        }
        return buf;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Re-sets the interrupt flag so callers can still detect the interrupt after the
            // backoff is cut short.
            Thread.currentThread().interrupt();
        }
    }

    private static String name(int command) {
        switch (command) {
            case SdbMessage.A_CNXN: return "CNXN";
            case SdbMessage.A_AUTH: return "AUTH";
            case SdbMessage.A_OPEN: return "OPEN";
            case SdbMessage.A_OKAY: return "OKAY";
            case SdbMessage.A_CLSE: return "CLSE";
            case SdbMessage.A_WRTE: return "WRTE";
            default: return "0x" + Integer.toHexString(command);
        }
    }

    /** Reads a reply owed to our CNXN; a reset or closed connection becomes the
     *  retryable HandshakeDropped, other I/O errors pass through unchanged. */
    @SneakyThrows
    private SdbMessage readHandshakeMessage() {
        try {
            return readMessage();
        } catch (SocketException reset) {
            throw new HandshakeDropped(
                    reset.getMessage() != null ? reset.getMessage() : reset.toString());
        } catch (IOException eof) {
            // Only the end-of-stream case from readExactly is retryable; the oversize-payload and
            // other I/O errors propagate unchanged.
            if ("TV closed the connection".equals(eof.getMessage())) {
                throw new HandshakeDropped(eof.getMessage());
            }
            throw eof;
        }
    }

    private static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03,
            0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    private static byte[] sign(KeyPair key, byte[] data) throws IOException {
        try {
            // The TV takes the 20-byte token as the SHA-1 digest itself, so it is signed as is,
            // behind the SHA-1 DigestInfo prefix (PKCS#1 v1.5), without hashing it again.
            Signature sig = Signature.getInstance("NONEwithRSA");
            sig.initSign(key.getPrivate());
            sig.update(SHA1_DIGEST_INFO);
            sig.update(data);
            return sig.sign();
        } catch (GeneralSecurityException e) {
            throw new IOException("sdb sign: " + e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------------
    // Generation + Android adb public-key encoding
    // ------------------------------------------------------------------

    private static synchronized KeyPair adbKey() throws IOException {
        // Held under the class lock, so concurrent first connects load or generate only one key.
        if (cachedKey != null) return cachedKey;
        // Try to reuse the persisted key so the same key is presented every session.
        File file = keyFile;
        try {
            // The file holds only the PKCS#8 private key; the public half is rebuilt from the CRT
            // key's modulus and public exponent.
            if (file != null && file.isFile()) {
                byte[] pkcs8 = readFile(file);
                java.security.interfaces.RSAPrivateCrtKey priv =
                        (java.security.interfaces.RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                                .generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
                RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA")
                        .generatePublic(new RSAPublicKeySpec(priv.getModulus(), priv.getPublicExponent()));
                cachedKey = new KeyPair(pub, priv);
                return cachedKey;
            }
            // 2048 bits matches the 64 words that androidPublicKey encodes.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            cachedKey = kpg.generateKeyPair();
            if (file != null) {
                File parent = file.getParentFile();
                // If the parent directory cannot be created, the key is used but not saved, so the
                // next process generates a new key and the TV must allow it again.
                if (parent == null || parent.isDirectory() || parent.mkdirs()) {
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // cachedKey is already set before this write, so if the write throws,
                        // later calls in this process still reuse the same key.
                        fos.write(cachedKey.getPrivate().getEncoded()); // unencrypted PKCS#8 DER
                    }
                }
            }
            return cachedKey;
        } catch (GeneralSecurityException | ClassCastException e) {
            throw new IOException("sdb key: " + e.getMessage(), e);
        }
    }

    private static byte[] readFile(File file) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = fis.read(chunk)) > 0) bos.write(chunk, 0, n);
            return bos.toByteArray();
        }
    }

    public static byte[] androidPublicKey(RSAPublicKey pub) {
        final int words = 64;              // RSANUMWORDS for 2048-bit
        final int bits = words * 32;
        BigInteger n = pub.getModulus();
        BigInteger two32 = BigInteger.ONE.shiftLeft(32);
        // n0inv is -n⁻¹ mod 2³², computed as 2³² minus the inverse of n's low 32 bits; because n
        // is odd, that inverse exists.
        int n0inv = two32.subtract(n.mod(two32).modInverse(two32)).intValue();
        // rr is R² mod n with R = 2²⁰⁴⁸, i.e. (2²⁰⁴⁸)² mod n.
        BigInteger rr = BigInteger.ONE.shiftLeft(bits).modPow(BigInteger.valueOf(2), n);

        // Layout: word count, n0inv, 256-byte modulus, 256-byte rr, and the exponent, for 524
        // bytes in total.
        ByteBuffer buf = ByteBuffer.allocate(4 + 4 + 4 * words + 4 * words + 4)
                .order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(words);
        buf.putInt(n0inv);
        buf.put(littleEndian(n, 4 * words));
        buf.put(littleEndian(rr, 4 * words));
        // intValue keeps the low 32 bits of the exponent; the usual 65537 fits.
        buf.putInt(pub.getPublicExponent().intValue());
        return buf.array();
    }

    private static byte[] littleEndian(BigInteger v, int size) {
        // toByteArray is big-endian and may carry a leading sign byte; for a 2048-bit modulus it
        // returns 257 bytes, and the loop copies only the low 256 bytes.
        byte[] big = v.toByteArray();
        byte[] out = new byte[size];
        for (int i = 0; i < size && i < big.length; i++) {
            out[i] = big[big.length - 1 - i];
        }
        return out;
    }

    @Override
    public void close() {
        // Closes only the socket, without sending CLSE for open streams; the TV sees the
        // connection end.
        closeQuietly(socket);
    }
}
