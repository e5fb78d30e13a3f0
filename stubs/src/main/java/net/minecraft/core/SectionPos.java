/* Stand-in for Minecraft's SectionPos: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

import net.minecraft.util.Mth;

/** Helpers for 16-block sections; a section key packs x (22 bits), z (22 bits) and y (20 bits). */
public final class SectionPos {
    private static final int XZ_BITS = 22;
    private static final int Y_BITS = 20;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;
    private static final int Z_SHIFT = Y_BITS;

    private SectionPos() {
    }

    /** Section coordinate of a block coordinate. */
    public static int m_123171_(int block) {
        return block >> 4;
    }

    /** Section coordinate of a point coordinate. */
    public static int m_235865_(double coord) {
        return m_123171_(Mth.m_14107_(coord));
    }

    /** First block coordinate of a section coordinate. */
    public static int m_123223_(int section) {
        return section << 4;
    }

    public static long m_123209_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    public static int m_123213_(long key) {
        return (int) (key << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public static int m_123225_(long key) {
        return (int) (key << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    public static int m_123230_(long key) {
        return (int) (key << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }
}
