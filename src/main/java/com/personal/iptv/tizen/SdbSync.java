/*
 * Pushes one file over a sync stream. The whole transfer is built in memory as a series of
 * packets, each a 4-byte ASCII tag and a little-endian length followed by payload: SEND with the
 * path, DATA chunks of up to 64 KiB, and DONE with the mtime in place of the length. It is sent through
 * SdbStream.write, which reframes it to the connection's size limit. The TV's single reply frame
 * is then parsed as a status packet.
 */
package com.personal.iptv.tizen;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the SDB file-sync ("push a file to the TV") packet stream, sends it
 * and checks the TV's status reply.
 */
final class SdbSync {

    private SdbSync() {
    }

    private static void writePacket(ByteArrayOutputStream out, String id, byte[] data) {
        byte[] tag = id.getBytes(StandardCharsets.US_ASCII);
        // Writes exactly the first 4 bytes of the tag, so every id passed must be 4 ASCII
        // characters.
        out.write(tag, 0, 4);
        out.write(le32(data.length), 0, 4);
        out.write(data, 0, data.length);
    }

    /** Pushes {@code data} to {@code remotePath} without progress reporting. */
    public static void push(SdbStream stream, String remotePath, byte[] data, long mtimeSeconds) throws IOException {
        push(stream, remotePath, data, mtimeSeconds, null);
    }

    private static byte[] le32(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** Sends SEND with the path, the data as DATA packets and DONE with the mtime,
     *  then fails unless the TV answers OKAY. */
    public static void push(SdbStream stream, String remotePath, byte[] data, long mtimeSeconds,
            SdbStream.Progress progress) throws IOException {
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        writePacket(packets, "SEND", remotePath.getBytes(StandardCharsets.UTF_8));
        // Example: 150000 bytes gives DATA packets of 65536, 65536 and 18928 bytes.
        for (int offset = 0; offset < data.length; offset += MAX_CHUNK) {
            int n = Math.min(MAX_CHUNK, data.length - offset);
            byte[] chunk = new byte[n];
            System.arraycopy(data, offset, chunk, 0, n);
            writePacket(packets, "DATA", chunk);
        }
        // DONE carries the mtime in its length field, with no payload. The mtime is cast to int,
        // so only its low 32 bits are sent.
        packets.write("DONE".getBytes(StandardCharsets.US_ASCII), 0, 4);
        packets.write(le32((int) mtimeSeconds), 0, 4);
        // Progress therefore counts packet headers and the path as well as file bytes.
        stream.write(packets.toByteArray(), progress);

        byte[] status = stream.readOneFrame();
        if (status == null) {
            throw new IOException("sync: TV closed the stream without replying to SEND " + remotePath);
        }
        if (status.length < 8) {
            throw new IOException("sync: TV sent an incomplete status for SEND " + remotePath);
        }
        String id = new String(status, 0, 4, StandardCharsets.US_ASCII);
        // The length field is only used to extract the error text when the status is not OKAY.
        int len = ByteBuffer.wrap(status, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (!"OKAY".equals(id)) {
            // Uses the text only when the frame holds all len bytes after the header; otherwise
            // the message is just the status id.
            String message = status.length >= 8 + len
                    ? new String(status, 8, len, StandardCharsets.UTF_8) : id;
            throw new IOException("sync: TV rejected push of " + remotePath + ": " + message);
        }
    }

    private static final int MAX_CHUNK = 64 * 1024;
}
