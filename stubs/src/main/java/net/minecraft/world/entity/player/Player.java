/* Stand-in for Minecraft's Player: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player: a named living entity with an inventory, eyes at 1.62 and a reach of 3 blocks. */
public abstract class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private boolean spectator;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    /** Host hook: the player's name. */
    public String name() {
        return name;
    }

    public Inventory m_150109_() {
        return inventory;
    }

    /** Named as the dev scripts call it. */
    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public boolean m_5833_() {
        return spectator;
    }

    /** Forge: how far the player reaches to hit entities. */
    public double getEntityReach() {
        return 3.0;
    }

    @Override
    protected float eyeHeight() {
        return 1.62F * m_20206_() / 1.8F;
    }

    @Override
    public String toString() {
        return name + super.toString().substring(getClass().getSimpleName().length());
    }
}
