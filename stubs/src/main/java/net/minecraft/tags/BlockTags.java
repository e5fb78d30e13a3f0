/* Stand-in for Minecraft's BlockTags: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/** The vanilla Block tag keys Cruor checks (which entries are in them is up to the entries' own types). */
public final class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY =
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "block"));

    /** #minecraft:sand */
    public static final TagKey<Block> f_13029_ = create("sand");
    /** #minecraft:wool_carpets */
    public static final TagKey<Block> f_13038_ = create("wool_carpets");
    /** #minecraft:ice */
    public static final TagKey<Block> f_13047_ = create("ice");
    /** #minecraft:wool */
    public static final TagKey<Block> f_13089_ = create("wool");
    /** #minecraft:planks */
    public static final TagKey<Block> f_13090_ = create("planks");
    /** #minecraft:wooden_doors */
    public static final TagKey<Block> f_13095_ = create("wooden_doors");
    /** #minecraft:wooden_stairs */
    public static final TagKey<Block> f_13096_ = create("wooden_stairs");
    /** #minecraft:wooden_slabs */
    public static final TagKey<Block> f_13097_ = create("wooden_slabs");
    /** #minecraft:wooden_fences */
    public static final TagKey<Block> f_13098_ = create("wooden_fences");
    /** #minecraft:wooden_trapdoors */
    public static final TagKey<Block> f_13102_ = create("wooden_trapdoors");
    /** #minecraft:logs */
    public static final TagKey<Block> f_13106_ = create("logs");
    /** #minecraft:dirt */
    public static final TagKey<Block> f_144274_ = create("dirt");
    /** #minecraft:snow */
    public static final TagKey<Block> f_144279_ = create("snow");
    /** #minecraft:dampens_vibrations */
    public static final TagKey<Block> f_215838_ = create("dampens_vibrations");

    private BlockTags() {
    }

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", path));
    }
}
