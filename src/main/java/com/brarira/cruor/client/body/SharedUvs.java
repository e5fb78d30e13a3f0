/*
 * Chooses which vertical copy of a stacked wound texture each model quad samples, so faces that
 * share one UV rectangle can still get different copies. Remap buffers the four vertices of a
 * quad, asks next for an index keyed by the quad's UV bounds, part tag and winding, turns it into
 * a copy with resolve, and forwards the vertices with V scaled into that copy. next prefers a
 * stable index from a Layout, which keeps entries across passes keyed by body-space pivot, and
 * otherwise counts arrivals within the pass. reset must run at the start of every pass, as
 * Remap.begin does, because it clears the counts and gives the pass a new draw id.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

/**
 * Picks, for each quad, one copy of a wound texture that holds several copies stacked in V,
 * so faces sharing one UV rectangle (mirrored limbs, repeated parts) get separate copies.
 */
final class SharedUvs {

    /**
     * Remembers, per UV rectangle, the body-space pivots already seen and the copy index each
     * received, so a face keeps its index from one draw to the next.
     */
    static final class Layout {

        /** Upper bound on entries; once reached, ranking falls back to per-draw counting. */
        private static final int MAX = 512;

        /**
         * Parallel arrays indexed by entry: keys, ranks, seen and standIns hold one value each and
         * pivots holds three, so entry i's pivot sits at i*3 to i*3+2.
         */
        private long[] keys = new long[32];
        private float[] pivots = new float[96];
        private int[] ranks = new int[32];
        /** The draw that created each entry. */
        private int[] seen = new int[32];
        /** Whether an entry reused the rank of the nearest existing entry instead of taking a new one. */
        private boolean[] standIns = new boolean[32];
        private int size;

        /**
         * Returns the copy index for a face at this pivot: the index recorded for a matching
         * pivot, else that of the nearest unclaimed entry from another draw, else the next free
         * index for the rectangle. Returns -1 when the table is full.
         */
        int rank(long key, float x, float y, float z, int draw) {
            int parts = 0;
            int nearest = -1;
            float nearestDistance = Float.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                if (keys[i] != key) {
                    continue;
                }
                float dx = pivots[i * 3] - x;
                float dy = pivots[i * 3 + 1] - y;
                float dz = pivots[i * 3 + 2] - z;
                // Pivots match when every axis differs by less than 0.001; the first match wins
                // and adds no entry.
                if (Math.abs(dx) < 1.0e-3F && Math.abs(dy) < 1.0e-3F && Math.abs(dz) < 1.0e-3F) {
                    // Same pivot: same face.
                    return ranks[i];
                }
                if (standIns[i]) {
                    continue;
                }
                parts++;
                if (seen[i] != draw && !claimed(key, ranks[i], draw)) {
                    float distance = dx * dx + dy * dy + dz * dz;
                    if (distance < nearestDistance) {
                        nearestDistance = distance;
                        nearest = i;
                    }
                }
            }
            // A full table still answers exact pivot matches above but stores nothing new; -1
            // makes next fall back to counting.
            if (size == MAX) {
                return -1;
            }
            // Capacity doubles, 32 to 64 to 128 and so on up to MAX; pivots grows to three floats
            // per entry of the new capacity.
            if (size == keys.length) {
                keys = Arrays.copyOf(keys, size * 2);
                pivots = Arrays.copyOf(pivots, size * 6);
                ranks = Arrays.copyOf(ranks, size * 2);
                seen = Arrays.copyOf(seen, size * 2);
                standIns = Arrays.copyOf(standIns, size * 2);
            }
            // Reuse the nearest free entry's index, otherwise take the next index for the rectangle.
            int rank = nearest >= 0 ? ranks[nearest] : parts;
            keys[size] = key;
            pivots[size * 3] = x;
            pivots[size * 3 + 1] = y;
            pivots[size * 3 + 2] = z;
            ranks[size] = rank;
            seen[size] = draw;
            // A reused index is marked so claimed keeps a later face of this draw from taking the
            // same index again.
            standIns[size] = nearest >= 0;
            size++;
            return rank;
        }

        /** Whether a stand-in entry of this draw already holds {@code rank} for this UV rectangle. */
        private boolean claimed(long key, int rank, int draw) {
            for (int i = 0; i < size; i++) {
                if (keys[i] == key && standIns[i] && ranks[i] == rank && seen[i] == draw) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Per-pass counters for count: keys[i] is a key seen this pass and seen[i] how many quads with
     * it have arrived.
     */
    private long[] keys = new long[64];
    private int[] seen = new int[64];
    private int size;
    /** Counter giving every pass a distinct id. */
    private static int draws;
    /**
     * Id of the current pass, stored with Layout entries to tell entries of this pass from earlier
     * ones.
     */
    private int draw;

    /**
     * A new id comes from the counter shared by all instances, so entries made by any earlier pass
     * count as another draw.
     */
    void reset() {
        size = 0;
        draw = ++draws;
    }

    /**
     * Returns the copy index for the quad with these corner UVs, encoded as {@code -1 - index}
     * when the quad is mirrored; see {@link #resolve}.
     */
    int next(float u0, float v0, float u1, float v1,
             float u2, float v2, float u3, float v3,
             float px, float py, float pz, Layout layout, int tag) {
        // The key is the UV bounding box, so corner order does not matter; the tag goes into bits
        // 14 and 15 of the maxV field, which stay clear because a quantised value is at most 8192.
        long key = key(Math.min(Math.min(u0, u1), Math.min(u2, u3)),
                Math.min(Math.min(v0, v1), Math.min(v2, v3)),
                Math.max(Math.max(u0, u1), Math.max(u2, u3)),
                Math.max(Math.max(v0, v1), Math.max(v2, v3)));
        // Passes with different part tags are keyed apart.
        key |= (long) (tag & 3) << 14;
        // Mirrored faces are keyed apart from unmirrored ones.
        boolean mirrored = (u1 - u0) * (v3 - v0) - (v1 - v0) * (u3 - u0) > 0.0F;
        // mirrored is the sign of the cross product of the UV edges from corner 0 to corners 1 and
        // 3: corners (0,0), (1,0), (1,1), (0,1) give 1 so that winding counts as mirrored. Bit 63
        // lies in the minU field and is likewise always clear.
        if (mirrored) {
            key |= 1L << 63;
        }
        // Without a layout or a pivot, faces are numbered in the order they arrive.
        int index = layout != null && !Float.isNaN(px)
                ? layout.rank(key, px, py, pz, draw) : -1;
        // A negative rank means no layout, a NaN pivot or a full table; the quad is then numbered
        // by arrival.
        if (index < 0) {
            index = count(key);
        }
        // Mirrored indices are returned as -1 - index, so index 0 becomes -1 and resolve counts it
        // from the last copy.
        return mirrored ? -1 - index : index;
    }

    /** Numbers faces with the same key in arrival order within the current pass. */
    private int count(long key) {
        for (int i = 0; i < size; i++) {
            if (keys[i] == key) {
                // The post-increment returns the previous count, so the n-th quad with a key gets
                // n-1.
                return seen[i]++;
            }
        }
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            seen = Arrays.copyOf(seen, size * 2);
        }
        keys[size] = key;
        // A new key starts at 1 because this quad takes index 0.
        seen[size++] = 1;
        return 0;
    }

    /**
     * Maps an index from {@link #next} to a copy: a non-negative one counts up from the first
     * copy, a negative one counts down from the last, both clamped to the available copies.
     */
    static int resolve(int next, int copies) {
        // With 4 copies: 2 gives 2, 6 clamps to 3, -1 gives 3, -2 gives 2 and -6 clamps to 0.
        // copies must be at least 1.
        return next >= 0 ? Math.min(next, copies - 1) : Math.max(0, copies + next);
    }

    /** Packs the quantised UV bounds into one key, 16 bits each. */
    private static long key(float minU, float minV, float maxU, float maxV) {
        return (q(minU) << 48) | (q(minV) << 32) | (q(maxU) << 16) | q(maxV);
    }

    private static long q(float t) {
        // Clamps to 0..1 and scales by 8192, so 0.5 becomes 4096 and 1.0 becomes 8192;
        // out-of-range UVs share the end steps.
        return Math.round(Math.max(0.0F, Math.min(1.0F, t)) * 8192.0F) & 0xFFFFL;
    }

    /**
     * Gathers vertices four at a time and remaps each quad whole, so all four corners land
     * in the same copy of the wound texture.
     */
    static final class Remap implements VertexConsumer {

        private final SharedUvs uvs = new SharedUvs();
        /**
         * Fourteen floats per vertex for four vertices: position 0-2, colour 3-6, UV 7-8, overlay
         * 9, light 10, normal 11-13.
         */
        private final float[] buffer = new float[56];
        private VertexConsumer delegate;
        private Layout layout;
        private int copies;
        private int count;
        private int tag;
        private float bx, by, bz;

        Remap begin(VertexConsumer wrapped, int wrappedCopies, Layout sharedLayout) {
            return begin(wrapped, wrappedCopies, sharedLayout, 0);
        }

        /**
         * Zeroing count drops any partial quad left from an earlier pass; the other begin passes
         * tag 0.
         */
        Remap begin(VertexConsumer wrapped, int wrappedCopies, Layout sharedLayout, int partTag) {
            delegate = wrapped;
            copies = wrappedCopies;
            layout = sharedLayout;
            tag = partTag;
            count = 0;
            uvs.reset();
            return this;
        }

        @Override
        public void m_5954_(float x, float y, float z,
                                   float r, float g, float b, float a,
                                   float u, float v, int overlay, int light,
                                   float nx, float ny, float nz) {
            int base = count * 14;
            float[] data = buffer;
            data[base] = x; data[base + 1] = y; data[base + 2] = z;
            data[base + 3] = r; data[base + 4] = g; data[base + 5] = b; data[base + 6] = a;
            data[base + 7] = u; data[base + 8] = v;
            // Overlay and light are kept in the float buffer as raw bits.
            data[base + 9] = Float.intBitsToFloat(overlay);
            data[base + 10] = Float.intBitsToFloat(light);
            data[base + 11] = nx; data[base + 12] = ny; data[base + 13] = nz;
            // Nothing is emitted until four vertices arrive, so callers must send whole quads.
            if (++count < 4) {
                return;
            }
            count = 0;
            // Corner UVs sit at offsets 7 and 8 of each vertex; the pivot comes from the shared
            // PartPivot fields.
            int copy = resolve(uvs.next(data[7], data[8], data[21], data[22],
                                        data[35], data[36], data[49], data[50],
                                        PartPivot.x, PartPivot.y, PartPivot.z, layout, tag), copies);
            for (int k = 0; k < 4; k++) {
                int offset = k * 14;
                // Only V changes: with 4 copies, copy 2 and v 0.25 give (0.25 + 2) / 4 = 0.5625.
                delegate.m_5954_(data[offset], data[offset + 1], data[offset + 2],
                        data[offset + 3], data[offset + 4], data[offset + 5], data[offset + 6],
                        data[offset + 7], (data[offset + 8] + copy) / copies,
                        Float.floatToRawIntBits(data[offset + 9]),
                        Float.floatToRawIntBits(data[offset + 10]),
                        data[offset + 11], data[offset + 12], data[offset + 13]);
            }
        }

        /**
         * Colour stays opaque white until a colour call sets it, and values persist across
         * vertices until changed.
         */
        private float br = 1, bg = 1, bb = 1, ba = 1;
        private float bu, bv;
        private float nx, ny, nz;

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            bx = (float) x; by = (float) y; bz = (float) z;
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Integer channels become 0..1 floats, so 255 maps to 1.0.
            br = r / 255.0F; bg = g / 255.0F; bb = b / 255.0F; ba = a / 255.0F;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            bu = u; bv = v;
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Packed with u in the low 16 bits and v in the high 16, the form the fourteen-value
            // method takes; light below uses the same packing.
            bOverlay = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            bLight = u & 0xFFFF | v << 16;
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            nx = x; ny = y; nz = z;
            return this;
        }

        @Override
        public void m_5752_() {
            // Ends a builder-style vertex by sending the stored values through the fourteen-value
            // path, so those vertices are buffered and remapped too.
            m_5954_(bx, by, bz, br, bg, bb, ba, bu, bv, bOverlay, bLight, nx, ny, nz);
        }

        private int bOverlay, bLight;

        @Override
        public void m_7404_(int x, int y, int z, int w) {
        }

        @Override
        public void m_141991_() {
        }
    }
}
