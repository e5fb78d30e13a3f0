/* Stand-in for Minecraft's Drowned: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A drowned: a zombie of the water. */
public class Drowned extends Zombie {
    public Drowned(EntityType<?> type, Level level) {
        super(type, level);
    }
}
