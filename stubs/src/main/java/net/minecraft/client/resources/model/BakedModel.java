/* Stand-in for Minecraft's BakedModel: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A model baked into quads, per side (null for the quads that face no side). */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    /** Whether the model is drawn by custom code instead of its quads. */
    boolean m_7521_();

    /** The sprite for particles; may be null. */
    TextureAtlasSprite m_6160_();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                     RenderType renderType) {
        return m_213637_(state, side, random);
    }

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }
}
