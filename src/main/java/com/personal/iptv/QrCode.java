/*
 * Turns a text string into a QR symbol grid and can paint that grid into an Android bitmap. encode
 * converts the text to UTF-8, picks the smallest of versions 1–6 at level M that holds it, and
 * builds a bitstream in a BitBuffer. interleave splits that bitstream into the version's blocks
 * and adds Reed-Solomon bytes computed over the GF(256) tables. Function patterns are drawn on one
 * grid while a parallel reserved grid marks modules that data must skip. All eight masks are
 * scored by lostPoint, and the lowest-scoring one is redrawn with its format bits. Grids are
 * indexed [row][column], with true meaning dark.
 */
package com.personal.iptv;

/**
 * Minimal QR Code generator (byte mode, versions 1–6, ECC level M).
 *
 * Implements module placement, Reed-Solomon ECC, and mask selection.
 */
final class QrCode {

    // ── Capacity tables ────────────────────────────────────────────────────
    // Blocks per RS group: {dataCodewords, eccCodewords}
    public static final class RsBlock {
        final int dataCount, eccCount;
        public RsBlock(int d, int e) { dataCount = d; eccCount = e; }
    }

    /**
     * The same table drives the version search in encode and the block split in interleave.
     * Versions outside 1–6 throw.
     */
    private static RsBlock[] rsBlocks(int version) {
        // ECC level M, versions 1-6
        switch (version) {
            case 1: return new RsBlock[]{ new RsBlock(16, 10) };
            case 2: return new RsBlock[]{ new RsBlock(28, 16) };
            case 3: return new RsBlock[]{ new RsBlock(44, 26) };
            case 4: return new RsBlock[]{ new RsBlock(32, 18), new RsBlock(32, 18) };
            case 5: return new RsBlock[]{ new RsBlock(43, 24), new RsBlock(43, 24) };
            case 6: return new RsBlock[]{ new RsBlock(27, 16), new RsBlock(27, 16),
                                          new RsBlock(27, 16), new RsBlock(27, 16) };
            default: throw new IllegalArgumentException("qr_version_unsupported");
        }
    }

    // ── GF(256) / Reed-Solomon ──────────────────────────────────────────────
    private static final int[] EXP = new int[256], LOG = new int[256];
    static {
        // The first eight powers of the generator are 1, 2, 4 … 128, each a plain left shift.
        int x = 1;
        for (int i = 0; i < 8; i++) { EXP[i] = x; x <<= 1; }
        // Follows from x^8 = x^4 + x^3 + x^2 + 1, so α^i = α^(i-4) ^ α^(i-5) ^ α^(i-6) ^ α^(i-8).
        // For example, EXP[8] = 16 ^ 8 ^ 4 ^ 1 = 29.
        for (int i = 8; i < 255; i++) EXP[i] = EXP[i-4] ^ EXP[i-5] ^ EXP[i-6] ^ EXP[i-8];
        // EXP never yields 0, so LOG[0] keeps its default of 0.
        for (int i = 0; i < 255; i++) LOG[EXP[i]] = i;
    }
    /**
     * Wraps any exponent, including a negative one, into 0–254: gexp(-1) reads EXP[254] and
     * gexp(255) returns 1. Products are computed as gexp(glog a + glog b).
     */
    private static int gexp(int e) { e = ((e % 255) + 255) % 255; return EXP[e]; }
    private static int glog(int x) { return LOG[x]; }

    /**
     * Returns only the remainder of data·x^eccLen divided by the generator polynomial, which is
     * the ECC tail for one block.
     */
    private static byte[] rsEncode(byte[] data, int eccLen) {
        // Generate RS generator polynomial for eccLen ECC bytes
        int[] gen = {1};
        // Each round multiplies by (x + α^i), with index equal to degree. For eccLen 2: {1} →
        // {1,1} → {2,3,1}, i.e. x² + 3x + 2.
        for (int i = 0; i < eccLen; i++) {
            int[] ng = new int[gen.length + 1];
            for (int j = 0; j < gen.length; j++) {
                ng[j] ^= gexp(glog(gen[j]) + i);
                ng[j + 1] ^= gen[j];
            }
            gen = ng;
        }
        // reverse
        for (int i = 0, j = gen.length - 1; i < j; i++, j--) {
            int t = gen[i]; gen[i] = gen[j]; gen[j] = t;
        }
        int[] msg = new int[data.length + eccLen];
        for (int i = 0; i < data.length; i++) msg[i] = data[i] & 0xFF;
        // Long division: because gen[0] is 1, each step zeroes msg[i], so after the data positions
        // the last eccLen entries hold the remainder.
        for (int i = 0; i < data.length; i++) {
            int coef = msg[i];
            if (coef != 0) {
                int lc = glog(coef);
                for (int j = 0; j < gen.length; j++) {
                    msg[i + j] ^= gexp(glog(gen[j]) + lc);
                }
            }
        }
        byte[] ecc = new byte[eccLen];
        for (int i = 0; i < eccLen; i++) ecc[i] = (byte) msg[data.length + i];
        return ecc;
    }

    // ── Alignment pattern position table (none for version 1) ──────────────
    private static final int[][] ALIGN_POS = {
        {}, {6,18}, {6,22}, {6,26}, {6,30}, {6,34}
    };
    // ── Encode to boolean[][] QR grid ──────────────────────────────────────

    // Mask XORed onto the 15-bit format information
    private static final int FORMAT_BITS_M = 0x5412;

    public static boolean[][] encode(String text) {
        byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);

        // Pick the smallest version that fits
        int version = 1;
        RsBlock[] blocks = null;
        for (int v = 1; v <= 6; v++) {
            RsBlock[] b = rsBlocks(v);
            int totalData = 0;
            for (RsBlock rb : b) totalData += rb.dataCount;
            // Byte mode overhead: 4-bit mode + 8-bit count + 4-bit terminator + data bits
            int bitsNeeded = 16 + data.length * 8;
            // Counts 4 mode bits, 8 count bits and 4 terminator bits. A 20-byte text needs 176
            // bits, which exceeds version 1 (128) but fits version 2 (224).
            if (bitsNeeded <= totalData * 8) { version = v; blocks = b; break; }
        }
        // Version 6 holds 108 data codewords (864 bits), so texts longer than 106 UTF-8 bytes end
        // here.
        if (blocks == null) throw new IllegalArgumentException("qr_text_too_long");

        // Build data bitstream
        BitBuffer bb = new BitBuffer();
        bb.put(0b0100, 4); // byte mode indicator
        // The fit check caps the length at 106, so 8 count bits suffice.
        bb.put(data.length, 8);
        for (byte b : data) bb.put(b & 0xFF, 8);
        int totalDataBits = 0;
        for (RsBlock rb : blocks) totalDataBits += rb.dataCount * 8;
        // The fit check already counted 4 terminator bits, so at least 4 remain here.
        bb.put(0, Math.min(4, totalDataBits - bb.length));  // terminator
        while (bb.length % 8 != 0) bb.putBit(false);
        // Pad codewords 0xEC/0x11
        for (int pad = 0; bb.length < totalDataBits; pad++) {
            // Fills the rest with alternating codewords. For example, 5 bytes on version 1 use 7
            // codewords, leaving EC 11 EC 11 EC 11 EC 11 EC.
            bb.put((pad % 2 == 0) ? 0xEC : 0x11, 8);
        }

        // Compute ECC and interleave
        byte[] codewords = interleave(bb, blocks);

        // The grid is 21 modules wide for version 1 and 41 for version 6.
        int size = 17 + 4 * version;
        boolean[][] grid = new boolean[size][size];
        boolean[][] reserved = new boolean[size][size];

        // The three finders go at the top-left, bottom-left (row size-7) and top-right (column
        // size-7).
        placeFinder(grid, reserved, 0, 0, size);
        placeFinder(grid, reserved, size - 7, 0, size);
        placeFinder(grid, reserved, 0, size - 7, size);
        placeAlignment(grid, reserved, version, size);
        placeTiming(grid, reserved, size);
        // Dark module
        reserved[4 * version + 9][8] = true;
        // Reserved before data placement so that placeData skips the format cells. They stay light
        // until writeFormatInfo.
        reserveFormatInfo(reserved, size);

        // Place data bits over non-reserved modules
        boolean[] dataBits = toBits(codewords, codewords.length * 8);
        int bestMask = -1;
        int bestPenalty = Integer.MAX_VALUE;
        // Each candidate is scored without format bits or the dark module. The strict < keeps the
        // lowest mask index on ties.
        for (int mask = 0; mask < 8; mask++) {
            boolean[][] candidate = cloneArr(grid);
            placeData(candidate, reserved, dataBits, mask, size);
            int penalty = lostPoint(candidate, size);
            if (penalty < bestPenalty) { bestPenalty = penalty; bestMask = mask; }
        }
        boolean[][] result = cloneArr(grid);
        placeData(result, reserved, dataBits, bestMask, size);
        // The cell was only reserved earlier, so it is set dark after data placement.
        result[4 * version + 9][8] = true;
        writeFormatInfo(result, bestMask, size);
        return result;
    }

    /**
     * Copies each row so that candidates never share rows with the base grid.
     */
    private static boolean[][] cloneArr(boolean[][] a) {
        boolean[][] b = new boolean[a.length][];
        for (int i = 0; i < a.length; i++) b[i] = a[i].clone();
        return b;
    }

    /**
     * Returns all data codewords interleaved column-wise across blocks, then all ECC codewords the
     * same way. Version 4 gives d0[0], d1[0], d0[1] … and 100 bytes in total.
     */
    private static byte[] interleave(BitBuffer bb, RsBlock[] blocks) {
        int maxData = 0, maxEcc = 0;
        for (RsBlock b : blocks) { maxData = Math.max(maxData, b.dataCount); maxEcc = Math.max(maxEcc, b.eccCount); }

        java.util.ArrayList<byte[]> dataSegs = new java.util.ArrayList<>();
        java.util.ArrayList<byte[]> eccSegs  = new java.util.ArrayList<>();
        int idx = 0;
        for (RsBlock rb : blocks) {
            byte[] seg = new byte[rb.dataCount];
            // idx runs on across blocks, so block k takes the next dataCount bytes of the stream.
            for (int i = 0; i < rb.dataCount; i++) { seg[i] = (byte) extractByte(bb, idx++); }
            byte[] ecc = rsEncode(seg, rb.eccCount);
            dataSegs.add(seg); eccSegs.add(ecc);
        }

        java.util.ArrayList<Byte> out = new java.util.ArrayList<>();
        for (int i = 0; i < maxData; i++) {
            for (byte[] s : dataSegs) if (i < s.length) out.add(s[i]);
        }
        for (int i = 0; i < maxEcc; i++) {
            for (byte[] e : eccSegs) if (i < e.length) out.add(e[i]);
        }
        byte[] res = new byte[out.size()];
        for (int i = 0; i < res.length; i++) res[i] = out.get(i);
        return res;
    }

    /**
     * Reads eight bits MSB-first. Bits past the buffer's end count as 0.
     */
    private static int extractByte(BitBuffer bb, int byteIndex) {
        int val = 0;
        for (int i = 0; i < 8; i++) {
            int bitIndex = byteIndex * 8 + i;
            val = (val << 1) | (bitIndex < bb.length && bb.getBit(bitIndex) ? 1 : 0);
        }
        return val;
    }

    /**
     * Draws the 7×7 finder plus a light one-module separator ring (i or j equal to -1 or 7),
     * clipped at the grid edge, and reserves all of it.
     */
    private static void placeFinder(boolean[][] g, boolean[][] r, int row, int col, int size) {
        for (int i = -1; i <= 7; i++) {
            if (row + i <= -1 || row + i >= size) continue;
            for (int j = -1; j <= 7; j++) {
                if (col + j <= -1 || col + j >= size) continue;
                boolean on = (i >= 0 && i <= 6 && (j == 0 || j == 6)) ||
                             (j >= 0 && j <= 6 && (i == 0 || i == 6)) ||
                             (2 <= i && i <= 4 && 2 <= j && j <= 4);
                g[row + i][col + j] = on;
                r[row + i][col + j] = true;
            }
        }
    }

    /**
     * cx is a column and cy a row. Centers already reserved overlap a finder and are skipped: on
     * version 2, only (18,18) of the four {6,18} pairs is drawn.
     */
    private static void placeAlignment(boolean[][] g, boolean[][] r, int version, int size) {
        int[] pos = ALIGN_POS[version - 1];
        for (int cx : pos) for (int cy : pos) {
            if (r[cy][cx]) continue;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                boolean on = (dy == -2 || dy == 2 || dx == -2 || dx == 2 || (dy == 0 && dx == 0));
                g[cy + dy][cx + dx] = on;
                r[cy + dy][cx + dx] = true;
            }
        }
    }

    private static void placeTiming(boolean[][] g, boolean[][] r, int size) {
        // Alternates along row 6 and column 6 between the finders, dark at even indices. Cells
        // already taken by alignment patterns are left alone.
        for (int i = 8; i < size - 8; i++) {
            if (!r[i][6]) { g[i][6] = (i % 2 == 0); r[i][6] = true; }
            if (!r[6][i]) { g[6][i] = (i % 2 == 0); r[6][i] = true; }
        }
    }

    private static void reserveFormatInfo(boolean[][] r, int size) {
        // Row 8 and column 8 get 9 cells near the top-left finder and 8 at each far end.
        for (int i = 0; i < 9; i++) { r[8][i] = true; r[i][8] = true; }
        for (int i = 0; i < 8; i++) { r[8][size - 1 - i] = true; r[size - 1 - i][8] = true; }
    }

    private static void placeData(boolean[][] g, boolean[][] r, boolean[] bits, int mask, int size) {
        int bitIdx = 0;
        boolean upward = true;
        // Walks two-column strips right to left, alternating upward and downward. Within each row
        // the right column is filled first.
        for (int col = size - 1; col > 0; col -= 2) {
            // Column 6 holds timing, so the strip shifts left. On version 1 the strips run 20, 18
            // … 8, 5, 3, 1.
            if (col == 6) col--;
            int rowStart = upward ? size - 1 : 0;
            int rowEnd   = upward ? -1 : size;
            int rowStep  = upward ? -1 : 1;
            for (int row = rowStart; row != rowEnd; row += rowStep) {
                for (int dc = 0; dc < 2; dc++) {
                    int c = col - dc;
                    if (r[row][c]) continue;
                    // Modules left over after the data bits get 0 before masking.
                    boolean bit = (bitIdx < bits.length) ? bits[bitIdx] : false;
                    bitIdx++;
                    boolean toggle = maskAt(mask, row, c);
                    g[row][c] = bit ^ toggle;
                }
            }
            upward = !upward;
        }
    }

    /**
     * Mask 7 is reached through default, so any index outside 0–6 behaves as mask 7.
     */
    private static boolean maskAt(int mask, int row, int col) {
        switch (mask) {
            case 0: return (row + col) % 2 == 0;
            case 1: return row % 2 == 0;
            case 2: return col % 3 == 0;
            case 3: return (row + col) % 3 == 0;
            case 4: return (row / 2 + col / 3) % 2 == 0;
            case 5: return (row * col) % 2 + (row * col) % 3 == 0;
            case 6: return ((row * col) % 2 + (row * col) % 3) % 2 == 0;
            default: return ((row + col) % 2 + (row * col) % 3) % 2 == 0;
        }
    }

    /**
     * Higher is worse. Only relative values matter, since encode keeps the minimum.
     */
    private static int lostPoint(boolean[][] g, int size) {
        int penalty = 0;
        // Rule 1: modules with more than five same-colored neighbours
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                boolean dark = g[r][c]; int run = 0;
                for (int dr = -1; dr <= 1; dr++) for (int dc = -1; dc <= 1; dc++) {
                    if (dr == 0 && dc == 0) continue;
                    int nr = r + dr, nc = c + dc;
                    if (nr >= 0 && nr < size && nc >= 0 && nc < size && g[nr][nc] == dark) run++;
                }
                // A module whose 8 neighbours all match adds 3 + 3 = 6.
                if (run > 5) penalty += 3 + (run - 5);
            }
        }
        // Rule 2: 2×2 same-color blocks
        for (int r = 0; r < size - 1; r++) for (int c = 0; c < size - 1; c++) {
            int n = (g[r][c]?1:0) + (g[r+1][c]?1:0) + (g[r][c+1]?1:0) + (g[r+1][c+1]?1:0);
            // Overlapping windows each count, so a uniform 3×3 area adds 4 × 3.
            if (n == 0 || n == 4) penalty += 3;
        }
        // Rule 3: finder-like patterns (1:1:3:1:1)
        for (int r = 0; r < size; r++) for (int c = 0; c < size - 6; c++) {
            // Matches dark-light-dark-dark-dark-light-dark without checking the cells around it.
            if (g[r][c] && !g[r][c+1] && g[r][c+2] && g[r][c+3] && g[r][c+4] && !g[r][c+5] && g[r][c+6])
                penalty += 40;
        }
        for (int c = 0; c < size; c++) for (int r = 0; r < size - 6; r++) {
            if (g[r][c] && !g[r+1][c] && g[r+2][c] && g[r+3][c] && g[r+4][c] && !g[r+5][c] && g[r+6][c])
                penalty += 40;
        }
        // Rule 4: dark module ratio
        int dark = 0;
        for (int r = 0; r < size; r++) for (int c = 0; c < size; c++) if (g[r][c]) dark++;
        double pct = dark * 100.0 / size / size;
        // For example, 240 dark modules out of 441 gives 54.42%, and 4.42 / 5 × 10 rounds to 9.
        penalty += (int) Math.round(Math.abs(pct - 50.0) / 5.0 * 10.0);
        return penalty;
    }

    private static boolean[] toBits(byte[] bytes, int n) {
        boolean[] out = new boolean[n];
        // MSB-first within each byte, matching extractByte and BitBuffer.put.
        for (int i = 0; i < n; i++) out[i] = ((bytes[i/8] >> (7-(i%8))) & 1) == 1;
        return out;
    }

    /**
     * Number of significant bits, with 0 treated as 1.
     */
    private static int bitLength(int x) { return 32 - Integer.numberOfLeadingZeros(Math.max(x, 1)); }

    private static void writeFormatInfo(boolean[][] g, int mask, int size) {
        // BCH(15,5) + XOR 0x5412
        int data = (0b00 << 3) | mask; // level M = 00
        // Five passes suffice: rem has at most 15 bits, and each XOR with the 11-bit 0x537 lowers
        // its bit length by at least one, leaving a 10-bit remainder.
        int rem  = data << 10;
        for (int i = 0; i < 5; i++) if (bitLength(rem) - bitLength(0x537) >= 0) rem ^= 0x537 << (bitLength(rem) - bitLength(0x537));
        int fmt  = ((data << 10) | rem) ^ FORMAT_BITS_M;
        // Place bits
        for (int i = 0; i < 15; i++) {
            // Bit i goes to column 8 rows 0–5, 7, 8, then size-7…size-1, skipping timing row 6.
            // The second copy goes to row 8, columns size-1…size-8, then 7, 5…0.
            boolean bit = ((fmt >> i) & 1) == 1;
            // Two copies of format info
            if (i < 6) { g[i][8] = bit; }
            else if (i < 8) { g[i+1][8] = bit; }
            else { g[size - 15 + i][8] = bit; }
            if (i < 8) { g[8][size - 1 - i] = bit; }
            else if (i < 9) { g[8][15 - i] = bit; }
            else { g[8][14 - i] = bit; }
        }
        // size-8 equals 4·version+9, the same cell set in encode.
        g[size - 8][8] = true; // dark module
    }

    // ── Render grid to bitmap ───────────────────────────────────────────────
    public static android.graphics.Bitmap toBitmap(boolean[][] grid, int scale, int fg, int bg) {
        // Each module becomes a scale×scale block with no border added, so version 1 at scale 10
        // gives 210×210 pixels.
        int n   = grid.length;
        int px  = n * scale;
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(px, px, android.graphics.Bitmap.Config.ARGB_8888);
        int[] pixels = new int[px * px];
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < n; c++) {
                int color = grid[r][c] ? fg : bg;
                for (int y = 0; y < scale; y++) {
                    // Index of the block's first pixel in row y, since the pixel array is
                    // row-major with stride px.
                    int base = (r * scale + y) * px + c * scale;
                    for (int x = 0; x < scale; x++) pixels[base + x] = color;
                }
            }
        }
        bmp.setPixels(pixels, 0, px, 0, 0, px, px);
        return bmp;
    }

    // ── BitBuffer helper ───────────────────────────────────────────────────
    public static final class BitBuffer {
        /**
         * length mirrors bits.size(). QrCode reads it directly.
         */
        private final java.util.List<Boolean> bits = new java.util.ArrayList<>();
        int length = 0;
        private BitBuffer() {}
        /**
         * Appends the low n bits of val, most significant first. For example, put(4, 4) adds 0100.
         */
        public void put(int val, int n) { for (int i = n-1; i >= 0; i--) putBit(((val >> i) & 1) == 1); }
        public void putBit(boolean b) { bits.add(b); length++; }
        /**
         * Reads past the end return false.
         */
        public boolean getBit(int i) { return i < bits.size() && bits.get(i); }
    }

    private QrCode() {}
}
