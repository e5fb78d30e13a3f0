/* Stand-in for Minecraft's Parrot: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A parrot. */
public class Parrot extends Animal {
    public Parrot(EntityType<?> type, Level level) {
        super(type, level);
    }
}
