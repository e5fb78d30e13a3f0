/* Stand-in for Minecraft's Abilities: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.player;

/** What a player may do; only flying is kept (named as the dev scripts call it). */
public class Abilities {
    public boolean flying;
}
