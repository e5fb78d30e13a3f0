/* Stand-in for Minecraft's FluidState: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The fluid in a block: its kind and amount (1-8 eighths; 8 for a source). The states are shared
 * values, so compare them with equals or by their parts.
 */
public final class FluidState {
    /** No fluid. */
    public static final FluidState EMPTY = new FluidState(Fluids.EMPTY, 0, false);

    private final Fluid type;
    private final int amount;
    private final boolean source;

    /** Host hook: {@code amount} is 1-8, a source holds 8. */
    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() {
        return type;
    }

    /** Is empty. */
    public boolean m_76178_() {
        return type == Fluids.EMPTY;
    }

    /** Is in the fluid tag. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    /** Own surface height in the block, 0 to 8/9 (a source is 8/9). */
    private float ownHeight() {
        return amount / 9.0F;
    }

    /** Surface height in the block: full when the same fluid sits above, else its own height. */
    public float m_76155_(Level level, BlockPos pos) {
        if (m_76178_()) return 0.0F;
        FluidState above = level.m_6425_(new BlockPos(pos.m_123341_(), pos.m_123342_() + 1, pos.m_123343_()));
        return above.type == type ? 1.0F : ownHeight();
    }

    /**
     * Flow direction (unit length or zero): towards lower neighbours of the same fluid and towards
     * open neighbours it can spill into; a pool of sources does not flow.
     */
    public Vec3 m_76179_(Level level, BlockPos pos) {
        if (m_76178_()) return Vec3.f_82478_;
        double fx = 0.0;
        double fz = 0.0;
        float own = m_76155_(level, pos);
        for (Direction d : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            BlockPos next = new BlockPos(pos.m_123341_() + d.m_122429_(), pos.m_123342_(), pos.m_123343_() + d.m_122431_());
            FluidState there = level.m_6425_(next);
            float drop;
            if (there.type == type) {
                drop = own - there.m_76155_(level, next);
            } else if (there.m_76178_() && level.m_8055_(next).m_60812_(level, next).m_83281_()) {
                drop = source ? 0.0F : own;
            } else {
                continue;
            }
            fx += d.m_122429_() * drop;
            fz += d.m_122431_() * drop;
        }
        double length = Math.sqrt(fx * fx + fz * fz);
        return length < 1.0E-6 ? Vec3.f_82478_ : new Vec3(fx / length, 0.0, fz / length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState f && f.type == type && f.amount == amount && f.source == source;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + amount * 2 + (source ? 1 : 0);
    }

    @Override
    public String toString() {
        return m_76178_() ? "empty" : type + "[amount=" + amount + (source ? ",source" : "") + "]";
    }
}
