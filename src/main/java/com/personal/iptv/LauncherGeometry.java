/*
 * Computes, with no Android state, where each ring card sits relative to the focused one. Offsets
 * wrap around the ring, cardVisible limits how far from focus a card shows, and transformFor turns
 * an offset and the card width into position, depth, rotation, scale and alpha. cardSize
 * and isTall size cards and pick the tall layout, while nextIndex and enterDelayMs handle stepping
 * and staggered entry.
 */
package com.personal.iptv;

/**
 * Pure geometry for the launcher card ring: visibility, offsets,
 * per-card transforms and card size.
 */
final class LauncherGeometry {

    private LauncherGeometry() {
    }

    /** Up to two cards on each side of the focus are shown, one in tall mode. */
    public static boolean cardVisible(int offset, boolean tall) {
        // Offset -2 shows in wide mode but not in tall mode.
        return Math.abs(offset) <= (tall ? 1 : 2);
    }

    /** Signed shortest offset from focus to index on a ring of count cards. */
    public static int wrapOffset(int index, int focus, int count) {
        if (count <= 0) {
            return 0;
        }
        int d = index - focus;
        // Double modulo keeps m in [0, count) for negative d, then values past half the ring turn
        // negative: count 7, index 0, focus 6 gives d -6, m 1, offset +1.
        int m = ((d % count) + count) % count;
        return m > count / 2 ? m - count : m;
    }

    /**
     * Position, depth, rotation, scale and alpha of the card at
     * {@code offset}; {@code mirrored} swaps the sides.
     */
    public static Transform transformFor(int offset, float cardWidth, boolean tall, boolean mirrored) {
        int k = Math.abs(offset);
        if (!cardVisible(offset, tall)) {
            return new Transform(0, 0, 0, 0.7f, 0f, false);
        }
        // Mirroring only flips the sign, so depth, scale and alpha stay symmetric.
        int sign = offset == 0 ? 0 : (offset > 0 ? 1 : -1);
        if (mirrored) {
            sign = -sign;
        }
        if (k == 0) {
            return new Transform(0, 0, 0, 1f, 1f, true);
        }
        float cross = sign * cardWidth;
        float gap = tall ? 0.42f : 0.66f;
        float baseX = tall ? 0.80f : 0.88f;
        float depth = tall ? 0.44f : 0.44f;
        float rot = tall ? -34f : -30f;
        float centerAlpha = tall ? 0.70f : 0.82f;

        // Depth grows 0.44 per step past the first neighbour; wide, k 2, cardWidth 1 gives z =
        // -(0.44 + 0.52) = -0.96.
        float z = -cardWidth * ((k - 1) * depth + 0.52f);
        float rotY = rot * sign;
        // perspective with the eye three card widths in front of the ring
        float scale = 3f * cardWidth / (3f * cardWidth - z);
        // Same case with sign 1: x = (0.66 + 0.88) × 0.76 ≈ 1.17.
        float x = cross * (gap * (k - 1) + baseX) * scale;
        float alpha = k == 1 ? centerAlpha : 0.45f;
        return new Transform(x, z, rotY, scale, alpha, true);
    }

    /** Card width and height for a w×h area; zero when the area is empty. */
    public static CardSize cardSize(float w, float h, boolean tall) {
        if (w <= 0 || h <= 0) {
            return new CardSize(0, 0);
        }
        float availH = h * 0.8f;
        float cardW = tall
            ? Math.min(w * 0.6f, Math.min(availH / 1.36f, 460f))
            : Math.min(w * 0.29f, h * 0.84f / 0.8f);
        return new CardSize(Math.max(cardW, 0f),
            Math.max(tall ? Math.min(cardW * 1.36f, availH) : cardW * 0.8f, 0f));
    }

    public static long enterDelayMs(int waveIndex) {
        // Caps at two steps: 0, 70, then 140 ms for every later wave.
        return Math.min(Math.abs(waveIndex), 2) * 70L;
    }

    /** current moved by delta, wrapped into [0, count). */
    public static int nextIndex(int current, int count, int delta) {
        // current 0, delta -1, count 5 gives 4.
        return count <= 0 ? 0 : ((current + delta) % count + count) % count;
    }

    public static boolean isTall(float w, float h) {
        // 1000×1100 is tall since 1100 > 1080; zero width is never tall.
        return w > 0 && h > w * 1.08f;
    }

    public static final class Transform {
        final float x;
        final float z;
        final float rotY;
        final float scale;
        final float alpha;
        final boolean visible;

        public Transform(float x, float z, float rotY, float scale, float alpha, boolean visible) {
            this.x = x;
            this.z = z;
            this.rotY = rotY;
            this.scale = scale;
            this.alpha = alpha;
            this.visible = visible;
        }
    }

    public static final class CardSize {
        final float w;
        final float h;

        public CardSize(float w, float h) {
            this.w = w;
            this.h = h;
        }
    }
}
