/* Stand-in for Minecraft's Skeleton: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

/** A skeleton (undead; in the skeletons entity tag). */
public class Skeleton extends Monster {
    public Skeleton(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21641_;
    }
}
