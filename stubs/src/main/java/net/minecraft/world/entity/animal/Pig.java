/* Stand-in for Minecraft's Pig: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A pig. */
public class Pig extends Animal {
    public Pig(EntityType<?> type, Level level) {
        super(type, level);
    }
}
