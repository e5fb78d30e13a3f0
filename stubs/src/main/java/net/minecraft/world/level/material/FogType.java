/* Stand-in for Minecraft's FogType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.material;

/** What the camera is inside, for fog. */
public enum FogType {
    LAVA,
    WATER,
    POWDER_SNOW,
    NONE
}
