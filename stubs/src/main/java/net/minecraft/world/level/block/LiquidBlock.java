/* Stand-in for Minecraft's LiquidBlock: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * A fluid block (water, lava): no collision, not drawn from a model. State value 0 is the source;
 * 1-7 are flowing, each holding one eighth less.
 */
public class LiquidBlock extends Block {
    private final FluidState[] fluids = new FluidState[8];

    public LiquidBlock(String id, Fluid fluid, Properties properties) {
        super(id, properties.noCollision().invisible(), 8);
        for (int i = 0; i < 8; i++) {
            fluids[i] = new FluidState(fluid, 8 - i, i == 0);
        }
    }

    @Override
    public FluidState fluidState(BlockState state) {
        return fluids[state.value()];
    }

    @Override
    public String describe(BlockState state) {
        return id() + "[level=" + state.value() + "]";
    }
}
