/* Stand-in for Minecraft's Blocks: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.Tags;

/**
 * The blocks. Cruor names some by their SRG names (its surface kinds); what each is was inferred
 * from that use and is noted beside it. The plain names are host hooks for the start.
 */
public final class Blocks {
    // Host hooks: the ordinary world.
    public static final Block AIR = new Block("air", new Block.Properties().air());
    public static final Block STONE = new Block("stone", new Block.Properties());
    public static final Block GRASS_BLOCK = new Block("grass_block", new Block.Properties().tags(BlockTags.f_144274_));
    public static final Block DIRT = new Block("dirt", new Block.Properties().tags(BlockTags.f_144274_));
    public static final Block SAND = new Block("sand", new Block.Properties().tags(BlockTags.f_13029_));
    public static final Block GRAVEL = new Block("gravel", new Block.Properties().tags(Tags.Blocks.GRAVEL));
    public static final SnowLayerBlock SNOW = new SnowLayerBlock("snow", new Block.Properties().tags(BlockTags.f_144279_));
    public static final Block SNOW_BLOCK = new Block("snow_block", new Block.Properties().tags(BlockTags.f_144279_));
    public static final Block ICE = new Block("ice", new Block.Properties().seeThrough().tags(BlockTags.f_13047_));
    public static final LiquidBlock WATER = new LiquidBlock("water", Fluids.WATER, new Block.Properties());
    public static final LiquidBlock LAVA = new LiquidBlock("lava", Fluids.LAVA, new Block.Properties().light(15));
    public static final Block GLASS = new Block("glass", new Block.Properties().seeThrough().tags(Tags.Blocks.GLASS));
    /**
     * One state with only the centre post, 7/16 to 9/16 on x and z, in this stub; the game's pane
     * has a state for each set of connected sides, whose shape adds arms toward those sides.
     */
    public static final Block GLASS_PANE = new Block("glass_pane",
            new Block.Properties().box(7 / 16.0, 0.0, 7 / 16.0, 9 / 16.0, 1.0, 9 / 16.0).tags(Tags.Blocks.GLASS_PANES));
    /**
     * Carries no tags in this stub, so is() finds it in no tag, while the game puts oak leaves in
     * its leaves tag.
     */
    public static final Block OAK_LEAVES = new Block("oak_leaves", new Block.Properties().seeThrough());
    /** The short grass plant. */
    public static final Block GRASS = new Block("grass", new Block.Properties().noCollision().offset());
    public static final Block OAK_PLANKS = new Block("oak_planks", new Block.Properties().tags(BlockTags.f_13090_));
    /**
     * One state in this stub; the game's oak log, like its hay bale, has a state for each of the
     * three axes.
     */
    public static final Block OAK_LOG = new Block("oak_log", new Block.Properties().tags(BlockTags.f_13106_));
    public static final Block OAK_SLAB = new Block("oak_slab",
            new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0).tags(BlockTags.f_13097_));
    public static final Block WHITE_WOOL = new Block("white_wool",
            new Block.Properties().tags(BlockTags.f_13089_, BlockTags.f_215838_));
    public static final Block WHITE_CARPET = new Block("white_carpet",
            new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 1 / 16.0, 1.0).tags(BlockTags.f_13038_, BlockTags.f_215838_));
    public static final ConcretePowderBlock WHITE_CONCRETE_POWDER =
            new ConcretePowderBlock("white_concrete_powder", new Block.Properties());

    // Named by Cruor as cloth.
    /** Hay bale. */
    public static final Block f_50335_ = new Block("hay_block", new Block.Properties());
    /** Sponge. */
    public static final Block f_50056_ = new Block("sponge", new Block.Properties());
    /** Wet sponge. */
    public static final Block f_50057_ = new Block("wet_sponge", new Block.Properties());
    /** Moss carpet. */
    public static final Block f_152543_ = new Block("moss_carpet", new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 1 / 16.0, 1.0));
    /** Moss block. */
    public static final Block f_152544_ = new Block("moss_block", new Block.Properties().tags(BlockTags.f_144274_));
    /** Target block. */
    public static final Block f_50716_ = new Block("target", new Block.Properties());

    // Named by Cruor as soaking ground.
    /** Farmland. */
    public static final Block f_50093_ = new Block("farmland", new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 15 / 16.0, 1.0));
    /** Dirt path. */
    public static final Block f_152481_ = new Block("dirt_path", new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 15 / 16.0, 1.0));
    /** Soul sand. */
    public static final Block f_50135_ = new Block("soul_sand", new Block.Properties().box(0.0, 0.0, 0.0, 1.0, 14 / 16.0, 1.0));
    /** Soul soil. */
    public static final Block f_50136_ = new Block("soul_soil", new Block.Properties());
    /** Clay. */
    public static final Block f_50129_ = new Block("clay", new Block.Properties());

    // Named by Cruor as wood.
    /** Bookshelf. */
    public static final Block f_50078_ = new Block("bookshelf", new Block.Properties());
    /** Chiseled bookshelf. */
    public static final Block f_244299_ = new Block("chiseled_bookshelf", new Block.Properties().blockEntity(false));
    /** Crafting table. */
    public static final Block f_50091_ = new Block("crafting_table", new Block.Properties());
    /** Barrel. */
    public static final Block f_50618_ = new Block("barrel", new Block.Properties().blockEntity(false));
    /** Chest. */
    public static final Block f_50087_ = new Block("chest",
            new Block.Properties().box(1 / 16.0, 0.0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0).blockEntity(true));
    /** Trapped chest. */
    public static final Block f_50325_ = new Block("trapped_chest",
            new Block.Properties().box(1 / 16.0, 0.0, 1 / 16.0, 15 / 16.0, 14 / 16.0, 15 / 16.0).blockEntity(true));
    /** Composter. */
    public static final Block f_50715_ = new Block("composter", new Block.Properties().seeThrough());
    /** Lectern. */
    public static final Block f_50624_ = new Block("lectern", new Block.Properties().seeThrough().blockEntity(false));
    /** Cartography table. */
    public static final Block f_50621_ = new Block("cartography_table", new Block.Properties());
    /** Fletching table. */
    public static final Block f_50622_ = new Block("fletching_table", new Block.Properties());
    /** Smithing table. */
    public static final Block f_50625_ = new Block("smithing_table", new Block.Properties());
    /** Loom. */
    public static final Block f_50617_ = new Block("loom", new Block.Properties());

    private Blocks() {
    }
}
