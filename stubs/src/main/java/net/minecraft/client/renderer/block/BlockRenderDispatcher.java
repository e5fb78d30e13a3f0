/* Stand-in for Minecraft's BlockRenderDispatcher: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Block models by state, as the host sets them; the missing model for any other state. */
public class BlockRenderDispatcher {
    private final ModelManager models;
    private final Map<BlockState, BakedModel> byState = new HashMap<>();

    public BlockRenderDispatcher(ModelManager models) {
        this.models = models;
    }

    public BakedModel m_110910_(BlockState state) {
        BakedModel model = byState.get(state);
        return model != null ? model : models.m_119409_();
    }

    /** Host hook. */
    public void setModel(BlockState state, BakedModel model) {
        byState.put(state, model);
    }
}
