/* Stand-in for Minecraft's ThrownTrident: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** A thrown trident (host hook: the start throws these). */
public class ThrownTrident extends Projectile {
    public ThrownTrident(EntityType<?> type, Level level) {
        super(type, level);
    }
}
