/* Stand-in for Minecraft's Creeper: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A creeper. */
public class Creeper extends Monster {
    public Creeper(EntityType<?> type, Level level) {
        super(type, level);
    }
}
