/* Stand-in for Minecraft's Slime: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A slime. */
public class Slime extends Mob {
    public Slime(EntityType<?> type, Level level) {
        super(type, level);
    }
}
