/*
 * Carries one SDB service stream, identified by our localId and the TV's remoteId, over a shared
 * SdbConnection. write splits outgoing data into frames no larger than the negotiated limit and
 * waits for the TV's OKAY after each one. readOneFrame and readToClose acknowledge every WRTE they
 * receive. The closed flag records a CLSE from either side, so close sends at most one CLSE.
 */
package com.personal.iptv.tizen;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One SDB service stream (shell output, file sync, command exec …). Each inbound
 * WRTE is acknowledged with OKAY; each outbound WRTE blocks until the peer sends
 * its OKAY.
 */
final class SdbStream implements AutoCloseable {

    /** Outbound file-transfer progress, 0-100. Called on the pushing thread. */
    public interface Progress {
        void on(int percent);
    }

    private final SdbConnection conn;
    private final int localId;
    private final int remoteId;
    /**
     * Set when the TV sends CLSE or when close runs; it is not synchronized, so one thread is
     * expected per stream.
     */
    private boolean closed;

    public SdbStream(SdbConnection conn, int localId, int remoteId) {
        this.conn = conn;
        this.localId = localId;
        this.remoteId = remoteId;
    }

    public void write(byte[] data) throws IOException {
        write(data, null);
    }

    public void write(byte[] data, Progress progress) throws IOException {
        // Read once per call, because the limit is fixed when the handshake completes.
        int max = conn.remoteMaxData();
        int lastPct = -1;
        // Empty data sends no frames and reports no progress.
        for (int offset = 0; offset < data.length; ) {
            int n = Math.min(max, data.length - offset);
            byte[] chunk = new byte[n];
            System.arraycopy(data, offset, chunk, 0, n);
            conn.writeMessage(new SdbMessage(SdbMessage.A_WRTE, localId, remoteId, chunk));
            // Waits for the acknowledgement before sending the next chunk, so at most one frame is
            // in flight.
            SdbMessage ack = conn.readFor(localId);
            if (ack.command == SdbMessage.A_CLSE) {
                closed = true;
                throw new IOException("TV closed the stream mid-write");
            }
            if (ack.command != SdbMessage.A_OKAY) {
                throw new IOException("Expected OKAY, got 0x" + Integer.toHexString(ack.command));
            }
            offset += n;
            if (progress != null && data.length > 0) {
                // Example: 10000 bytes at 4096 per frame reports 40, 81 and then 100; the long
                // arithmetic keeps offset × 100 from overflowing on large data.
                int pct = (int) (offset * 100L / data.length);
                // Reports only changes, so many small frames do not repeat the same percentage.
                if (pct != lastPct) {
                    progress.on(pct);
                    lastPct = pct;
                }
            }
        }
    }

    /** Reads one WRTE frame and acknowledges it; returns null once the peer closes the stream. */
    public byte[] readOneFrame() throws IOException {
        SdbMessage msg = conn.readFor(localId);
        if (msg.command == SdbMessage.A_CLSE) {
            closed = true;
            return null;
        }
        if (msg.command != SdbMessage.A_WRTE) {
            throw new IOException("Expected WRTE, got 0x" + Integer.toHexString(msg.command));
        }
        // The OKAY lets the TV send its next WRTE on this stream.
        conn.writeMessage(new SdbMessage(SdbMessage.A_OKAY, localId, remoteId, null));
        return msg.data;
    }

    /** Reads every byte the peer sends until it closes the stream, acking each write. */
    @SneakyThrows
    public byte[] readToClose() {
        ByteArrayOutputStream acc = new ByteArrayOutputStream();
        while (true) {
            SdbMessage msg = conn.readFor(localId);
            if (msg.command == SdbMessage.A_CLSE) {
                closed = true;
                return acc.toByteArray();
            }
            if (msg.command != SdbMessage.A_WRTE) {
                throw new IOException("Unexpected message while reading stream: 0x"
                        + Integer.toHexString(msg.command));
            }
            acc.write(msg.data);
            conn.writeMessage(new SdbMessage(SdbMessage.A_OKAY, localId, remoteId, null));
        }
    }

    @Override
    public void close() {
        if (closed) return;
        closed = true;
        // Does nothing if the TV already closed the stream or close already ran.
        conn.writeMessage(new SdbMessage(SdbMessage.A_CLSE, localId, remoteId, null));
    }
}
