/*
 * Installs the app's ipk on an LG TV in Developer Mode, as blocking calls on the caller's thread:
 * download the ipk, fetch the TV's passphrase-protected SSH key from its key server, unlock it
 * (traditional OpenSSL PEM: EVP_BytesToKey with MD5, AES-CBC), connect over SSH as the
 * Developer Mode user, upload the ipk by SFTP and run the app installer service. Steps and the
 * outcome go to a Listener.
 */
package com.personal.iptv.webos;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Download → key → SSH → upload → install for one webOS TV. */
public final class WebosInstallManager {

    /** The ipk the app downloads and installs. */
    static final String IPK_URL = "https://downloads.example/files/webos/Sample-webOS.ipk";
    /** The TV's key server, on while "Key Server" is switched on in the Developer Mode app. */
    static final int KEY_PORT = 9991;
    /** Developer Mode SSH. */
    static final int SSH_PORT = 9922;
    static final String USER = "prisoner";
    static final String REMOTE_DIR = "/media/developer/temp";
    private static final int TIMEOUT_MS = 8_000;
    private static final int DOWNLOAD_TIMEOUT_MS = 20_000;
    private static final int INSTALL_TIMEOUT_MS = 120_000;

    public interface Listener {
        void onStep(String step);
        void onSuccess();
        void onError(String reason);
    }

    private WebosInstallManager() {}

    public static void run(String host, String passphrase, Listener listener) {
        Session session = null;
        try {
            listener.onStep("downloading");
            byte[] ipk = get(IPK_URL + "?t=" + System.currentTimeMillis(), DOWNLOAD_TIMEOUT_MS);
            WebosDiag.log("ipk " + ipk.length + " bytes");

            listener.onStep("fetching_key");
            byte[] pem;
            try {
                pem = get("http://" + host + ":" + KEY_PORT + "/webos_rsa", TIMEOUT_MS);
            } catch (IOException e) {
                throw new IOException("key server: " + e.getMessage(), e);
            }

            listener.onStep("decrypting_key");
            byte[] key = unlock(new String(pem, StandardCharsets.US_ASCII), passphrase);

            listener.onStep("connecting");
            JSch jsch = new JSch();
            jsch.addIdentity("webos", key, null, null);
            session = jsch.getSession(USER, host, SSH_PORT);
            session.setConfig("StrictHostKeyChecking", "no");
            session.connect(TIMEOUT_MS);

            listener.onStep("pushing");
            String remote = REMOTE_DIR + "/Sample-webOS.ipk";
            ChannelSftp sftp = (ChannelSftp) session.openChannel("sftp");
            sftp.connect(TIMEOUT_MS);
            sftp.put(new ByteArrayInputStream(ipk), remote, new Progress(ipk.length, listener), ChannelSftp.OVERWRITE);
            sftp.disconnect();

            listener.onStep("installing");
            String reply = exec(session, "luna-send-pub -i -f luna://com.webos.appInstallService/dev/install "
                    + "'{\"id\":\"com.ares.defaultName\",\"ipkUrl\":\"" + remote + "\",\"subscribe\":true}'");
            WebosDiag.log("install reply: " + reply.trim().replace('\n', ' '));
            String r = reply.toLowerCase(Locale.ROOT);
            if (!r.contains("\"installed\"") || r.contains("\"returnvalue\":false") || r.contains("failed")) {
                listener.onError("install failed: " + reply.trim());
                return;
            }
            listener.onSuccess();
        } catch (Exception e) {
            String m = e.getMessage() != null ? e.getMessage() : e.toString();
            WebosDiag.log("error: " + e.getClass().getSimpleName() + ": " + m);
            listener.onError(m);
        } finally {
            if (session != null) session.disconnect();
        }
    }

    private static byte[] get(String url, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                return out.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /** Decrypts a Proc-Type 4,ENCRYPTED RSA key and returns it as plain PKCS#1 PEM. */
    static byte[] unlock(String pem, String passphrase) throws IOException {
        String dek = null;
        StringBuilder body = new StringBuilder();
        for (String line : pem.split("\r?\n")) {
            if (line.startsWith("DEK-Info:")) dek = line.substring(9).trim();
            else if (!line.startsWith("-----") && !line.contains(":") && !line.trim().isEmpty()) body.append(line.trim());
        }
        if (dek == null || !dek.startsWith("AES-")) throw new IOException("key server sent no encrypted key");
        int comma = dek.indexOf(',');
        int bits = Integer.parseInt(dek.substring(4, dek.indexOf('-', 4)));
        byte[] iv = hex(dek.substring(comma + 1));
        try {
            byte[] k = bytesToKey(passphrase.getBytes(StandardCharsets.UTF_8), Arrays.copyOf(iv, 8), bits / 8);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
            byte[] der = c.doFinal(Base64.getDecoder().decode(body.toString()));
            if (der.length == 0 || der[0] != 0x30) throw new IOException("wrong passphrase");
            String out = "-----BEGIN RSA PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                    + "\n-----END RSA PRIVATE KEY-----\n";
            return out.getBytes(StandardCharsets.US_ASCII);
        } catch (GeneralSecurityException e) {
            throw new IOException("wrong passphrase (" + e.getMessage() + ")", e);
        }
    }

    /** OpenSSL's EVP_BytesToKey with MD5 and one iteration. */
    private static byte[] bytesToKey(byte[] pass, byte[] salt, int len) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] prev = new byte[0];
        while (out.size() < len) {
            md5.update(prev);
            md5.update(pass);
            md5.update(salt);
            prev = md5.digest();
            out.write(prev, 0, prev.length);
        }
        return Arrays.copyOf(out.toByteArray(), len);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static String exec(Session session, String command) throws Exception {
        ChannelExec ch = (ChannelExec) session.openChannel("exec");
        ch.setCommand(command);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ch.setOutputStream(out);
        ch.setErrStream(out);
        ch.connect(TIMEOUT_MS);
        long end = System.currentTimeMillis() + INSTALL_TIMEOUT_MS;
        while (!ch.isClosed() && System.currentTimeMillis() < end) Thread.sleep(100);
        ch.disconnect();
        return out.toString("UTF-8");
    }

    /** Turns SFTP byte counts into "pushing:NN" steps. */
    private static final class Progress implements SftpProgressMonitor {
        private final long total;
        private final Listener listener;
        private long sent;
        private int last = -1;

        Progress(long total, Listener listener) {
            this.total = total;
            this.listener = listener;
        }

        @Override public void init(int op, String src, String dest, long max) { }

        @Override public boolean count(long n) {
            sent += n;
            int pct = total > 0 ? (int) (sent * 100 / total) : 100;
            if (pct != last) {
                last = pct;
                listener.onStep("pushing:" + pct);
            }
            return true;
        }

        @Override public void end() { }
    }
}
