/* Stand-in for Minecraft's Mob: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A living entity that is not a player. */
public abstract class Mob extends LivingEntity {
    protected Mob(EntityType<?> type, Level level) {
        super(type, level);
    }
}
