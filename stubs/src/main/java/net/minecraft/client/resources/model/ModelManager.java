/* Stand-in for Minecraft's ModelManager: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Holds the missing model; a reload makes a new one, which tells callers the models changed. */
public class ModelManager {
    private BakedModel missing = empty();

    public BakedModel m_119409_() {
        return missing;
    }

    /** Host hook: the models were rebuilt. */
    public void reload() {
        missing = empty();
    }

    private static BakedModel empty() {
        return new BakedModel() {
            @Override
            public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
                return List.of();
            }

            @Override
            public boolean m_7521_() {
                return false;
            }

            @Override
            public TextureAtlasSprite m_6160_() {
                return null;
            }
        };
    }
}
