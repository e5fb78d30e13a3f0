/* Stand-in for Minecraft's BlockPos: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

import net.minecraft.util.Mth;

/** A block position; packs into a long (x 26 bits, z 26 bits, y 12 bits). */
public class BlockPos extends Vec3i {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
    private static final long Y_MASK = (1L << Y_BITS) - 1L;
    private static final int X_SHIFT = Y_BITS + XZ_BITS;
    private static final int Z_SHIFT = Y_BITS;

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    /** The block holding the given point. */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** Packs coordinates into a long. */
    public static long m_121882_(int x, int y, int z) {
        return ((x & XZ_MASK) << X_SHIFT) | ((z & XZ_MASK) << Z_SHIFT) | (y & Y_MASK);
    }

    /** Unpacks a long made by {@link #m_121882_}. */
    public static BlockPos m_122022_(long packed) {
        return new BlockPos(unpackX(packed), unpackY(packed), unpackZ(packed));
    }

    static int unpackX(long packed) {
        return (int) (packed << (64 - X_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    static int unpackY(long packed) {
        return (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
    }

    static int unpackZ(long packed) {
        return (int) (packed << (64 - Z_SHIFT - XZ_BITS) >> (64 - XZ_BITS));
    }

    public long m_121878_() {
        return m_121882_(x, y, z);
    }

    public BlockPos m_7494_() {
        return m_121945_(Direction.UP);
    }

    /** The neighbour on the given side. */
    public BlockPos m_121945_(Direction side) {
        return new BlockPos(x + side.m_122429_(), y + side.m_122430_(), z + side.m_122431_());
    }

    /** A BlockPos whose coordinates can be changed in place. */
    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        public MutableBlockPos m_122169_(double x, double y, double z) {
            return m_122178_(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
        }

        public MutableBlockPos m_122190_(Vec3i pos) {
            return m_122178_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        }

        public MutableBlockPos m_122188_(long packed) {
            return m_122178_(unpackX(packed), unpackY(packed), unpackZ(packed));
        }

        /** Sets this to the neighbour of {@code pos} on the given side. */
        public MutableBlockPos m_122159_(Vec3i pos, Direction side) {
            return m_122178_(pos.m_123341_() + side.m_122429_(), pos.m_123342_() + side.m_122430_(),
                    pos.m_123343_() + side.m_122431_());
        }

        /** Moves one block towards the given side. */
        public MutableBlockPos m_122173_(Direction side) {
            return m_122178_(x + side.m_122429_(), y + side.m_122430_(), z + side.m_122431_());
        }
    }
}
