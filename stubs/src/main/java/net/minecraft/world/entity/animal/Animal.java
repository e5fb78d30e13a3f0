/* Stand-in for Minecraft's Animal: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A farm or wild animal. */
public abstract class Animal extends Mob {
    protected Animal(EntityType<?> type, Level level) {
        super(type, level);
    }
}
