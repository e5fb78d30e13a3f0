/* Stand-in for Minecraft's Arrow: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An arrow (host hook: the start shoots these). */
public class Arrow extends Projectile {
    public Arrow(EntityType<?> type, Level level) {
        super(type, level);
    }
}
