/* Stand-in for Forge's Tags: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.common;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

/** Forge's common tags (in the {@code forge} namespace); which blocks they hold is the blocks' own business. */
public class Tags {
    private Tags() {
    }

    public static class Blocks {
        private static final ResourceKey<Registry<Block>> REGISTRY =
                ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));

        public static final TagKey<Block> GLASS = tag("glass");
        public static final TagKey<Block> GLASS_PANES = tag("glass_panes");
        public static final TagKey<Block> GRAVEL = tag("gravel");

        private Blocks() {
        }

        private static TagKey<Block> tag(String name) {
            return TagKey.m_203882_(REGISTRY, new ResourceLocation("forge", name));
        }
    }
}
