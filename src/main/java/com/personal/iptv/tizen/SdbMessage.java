/*
 * Encodes and decodes one SDB frame: a 24-byte little-endian header followed by the payload.
 * encode writes the header fields in order, computing the checksum and magic from the command and
 * data, and decodeHeader reverses this for a header read off the socket, rejecting one whose magic
 * does not match.
 */
package com.personal.iptv.tizen;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SDB wire framing over the TCP transport.
 *
 * On-wire header: six little-endian 32-bit fields — command, arg0, arg1,
 * dataLength, dataChecksum, magic — followed by dataLength bytes of payload.
 * dataChecksum = sum of payload bytes; magic = command ^ 0xFFFFFFFF.
 */
final class SdbMessage {

    static final int HEADER_LEN = 24;

    // Commands are the four ASCII chars packed little-endian (as on the wire).
    static final int A_CNXN = 0x4E584E43; // "CNXN"
    static final int A_AUTH = 0x48545541; // "AUTH"
    static final int A_OPEN = 0x4E45504F; // "OPEN"
    static final int A_OKAY = 0x59414B4F; // "OKAY"
    static final int A_CLSE = 0x45534C43; // "CLSE"
    static final int A_WRTE = 0x45545257; // "WRTE"

    final int command;
    final int arg0;
    final int arg1;
    final byte[] data;

    public SdbMessage(int command, int arg0, int arg1, byte[] data) {
        this.command = command;
        this.arg0 = arg0;
        this.arg1 = arg1;
        // A null payload becomes an empty array, so encode and the stream code can always use
        // data.length.
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] encode() {
        ByteBuffer buf = ByteBuffer.allocate(HEADER_LEN + data.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(command);
        buf.putInt(arg0);
        buf.putInt(arg1);
        buf.putInt(data.length);
        buf.putInt(checksum(data));
        // XOR with all ones is the bitwise complement, e.g. command 0x00000001 gives magic
        // 0xFFFFFFFE.
        buf.putInt(command ^ 0xFFFFFFFF);
        buf.put(data);
        return buf.array();
    }

    /** Returns {command, arg0, arg1, dataLength, dataChecksum}, validating magic. */
    public static int[] decodeHeader(byte[] header) {
        // SdbConnection always passes exactly HEADER_LEN bytes, so this fires only on a direct
        // misuse.
        if (header.length != HEADER_LEN) {
            throw new IllegalArgumentException("bad header length: " + header.length);
        }
        ByteBuffer buf = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = buf.getInt();
        int arg0 = buf.getInt();
        int arg1 = buf.getInt();
        int dataLength = buf.getInt();
        int dataChecksum = buf.getInt();
        int magic = buf.getInt();
        if (magic != (command ^ 0xFFFFFFFF)) {
            // Unchecked, so a corrupt header escapes the IOException handling in SdbConnection's
            // connect and readHandshakeMessage.
            throw new IllegalArgumentException("bad magic for command 0x" + Integer.toHexString(command));
        }
        return new int[] {command, arg0, arg1, dataLength, dataChecksum};
    }

    public static int checksum(byte[] payload) {
        long sum = 0;
        for (byte b : payload) {
            // Bytes are summed as unsigned values, e.g. {0xFF, 0x01} gives 256, not 0.
            sum += b & 0xFF;
        }
        return (int) (sum & 0xFFFFFFFFL);
    }
}
