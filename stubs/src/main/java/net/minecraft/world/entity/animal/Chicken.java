/* Stand-in for Minecraft's Chicken: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A chicken. */
public class Chicken extends Animal {
    public Chicken(EntityType<?> type, Level level) {
        super(type, level);
    }
}
