/* Stand-in for Minecraft's SnowLayerBlock: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Snow layers, 1 to 8 (state value = layers - 1). The collision box is as high as the layers
 * (2/16 of a block each), so 8 layers are a full cube.
 */
public class SnowLayerBlock extends Block {
    private final VoxelShape[] shapes = new VoxelShape[8];

    public SnowLayerBlock(String id, Properties properties) {
        super(id, properties, 8);
        for (int i = 0; i < 8; i++) {
            shapes[i] = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, (i + 1) / 8.0, 1.0);
        }
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return shapes[state.value()];
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public String describe(BlockState state) {
        return id() + "[layers=" + (state.value() + 1) + "]";
    }
}
