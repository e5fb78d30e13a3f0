/* Stand-in for Minecraft's Silverfish: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

/** A silverfish (arthropod). */
public class Silverfish extends Monster {
    public Silverfish(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public MobType m_6336_() {
        return MobType.f_21642_;
    }
}
