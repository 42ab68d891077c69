/*
 * Keeps the signing profile in one binary file: the account e-mail, the author and distributor
 * certificates with their keys, and the covered DUIDs in order. The file holds private keys in
 * clear, so it belongs in the app's private files directory.
 */
package com.personal.iptv.tizen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/** {@link CertStorage} backed by a file written with DataOutputStream. */
final class FileCertStorage implements CertStorage {

    private final File file;

    FileCertStorage(File file) {
        this.file = file;
    }

    @Override public TizenSigningProfile load() throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            String email = in.readUTF();
            TizenCert author = readCert(in);
            TizenCert distributor = readCert(in);
            int n = in.readInt();
            Set<String> duids = new LinkedHashSet<>();
            for (int i = 0; i < n; i++) duids.add(in.readUTF());
            return new TizenSigningProfile(email, author, distributor, duids);
        }
    }

    @Override public void save(TizenSigningProfile p) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(p.accountEmail == null ? "" : p.accountEmail);
            writeCert(out, p.author);
            writeCert(out, p.distributor);
            out.writeInt(p.coveredDuids.size());
            for (String d : p.coveredDuids) out.writeUTF(d);
        }
    }

    private static TizenCert readCert(DataInputStream in) throws IOException {
        String pem = new String(readBytes(in), "UTF-8");
        return new TizenCert(pem, readBytes(in), readBytes(in));
    }

    private static void writeCert(DataOutputStream out, TizenCert c) throws IOException {
        writeBytes(out, c.certPem.getBytes("UTF-8"));
        writeBytes(out, c.privateKeyPkcs8);
        writeBytes(out, c.publicKeyX509);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b.length);
        out.write(b);
    }
}
