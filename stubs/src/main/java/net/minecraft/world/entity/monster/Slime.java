/* Stand-in for Minecraft's Slime: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A slime; its size (1, 2, 4...) scales its box and health. */
public class Slime extends Mob {
    private int size = 1;

    public Slime(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Host hook: sets the size and fills the health to size squared. */
    public void setSize(int size) {
        this.size = Math.max(1, size);
        setMaxHealth(this.size * this.size);
        m_21153_(this.size * this.size);
    }

    @Override
    protected float sizeScale() {
        return super.sizeScale() * size;
    }
}
