/* Stand-in for Minecraft's LevelRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class LevelRenderer {
    private LevelRenderer() {
    }

    /**
     * The packed light at a position (block light << 4 | sky light << 20): full sky light, and
     * the block light the block there gives off.
     */
    public static int m_109541_(Level level, BlockPos pos) {
        int block = Math.max(0, Math.min(15, level.m_8055_(pos).m_60791_()));
        return 15 << 20 | block << 4;
    }
}
