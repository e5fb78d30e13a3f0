/* Stand-in for Minecraft's Heightmap: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.levelgen;

/** Height map kinds for {@code Level.m_6924_}. */
public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** The top block that blocks motion or holds a fluid. */
        MOTION_BLOCKING
    }
}
