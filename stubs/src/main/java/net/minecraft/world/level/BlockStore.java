/* Stand-in for Minecraft's block storage: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Host hook: the blocks of one world, keyed by position (air where nothing was set). The start
 * shares one store between its server and client level. Fluids live in the block states.
 */
public final class BlockStore {
    /** Lowest block y. */
    public static final int MIN_Y = -64;
    /** Number of block layers; the top block y is MIN_Y + HEIGHT - 1. */
    public static final int HEIGHT = 384;
    /** Blocks farther out than this (x or z) are outside the world. */
    public static final int BORDER = 30_000_000;

    private final Long2ObjectOpenHashMap<BlockState> blocks = new Long2ObjectOpenHashMap<>();
    private int top = MIN_Y - 1;

    /** Whether pos is inside the world. */
    public static boolean inside(int x, int y, int z) {
        return y >= MIN_Y && y < MIN_Y + HEIGHT && Math.abs(x) < BORDER && Math.abs(z) < BORDER;
    }

    public synchronized BlockState get(int x, int y, int z) {
        BlockState state = inside(x, y, z) ? blocks.get(BlockPos.m_121882_(x, y, z)) : null;
        return state != null ? state : Blocks.AIR.m_49966_();
    }

    /** Sets the state at pos and returns the state it replaces; outside the world nothing changes. */
    public synchronized BlockState set(BlockPos pos, BlockState state) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        BlockState old = get(x, y, z);
        if (!inside(x, y, z)) return old;
        long key = BlockPos.m_121882_(x, y, z);
        if (state == null || state.m_60795_()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
            top = Math.max(top, y);
        }
        return old;
    }

    /** The highest y that ever held a block (MIN_Y - 1 if none). */
    public synchronized int top() {
        return top;
    }
}
