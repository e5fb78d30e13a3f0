/* Stand-in for Minecraft's Husk: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A husk: a desert zombie. */
public class Husk extends Zombie {
    public Husk(EntityType<?> type, Level level) {
        super(type, level);
    }
}
