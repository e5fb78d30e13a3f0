/* Stand-in for Minecraft's BlockState: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One state of a block (e.g. a snow layer count or a fluid level). Each state exists once, so
 * states compare by identity; its block decides shape, fluid and tags.
 */
public final class BlockState {
    private final Block block;
    private final int value;
    private final int id;

    /** Made only by {@link Block}: {@code value} is the block's own variant number. */
    public BlockState(Block block, int value, int id) {
        this.block = block;
        this.value = value;
        this.id = id;
    }

    /** The block's variant number of this state (0 for blocks with one state). */
    public int value() {
        return value;
    }

    /** The global id (see {@link Block#m_49956_}). */
    public int id() {
        return id;
    }

    public Block m_60734_() {
        return block;
    }

    /** Is air. */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** Collision shape. */
    public VoxelShape m_60812_(Level level, BlockPos pos) {
        return block.collisionShape(this);
    }

    /** The fluid held by this state. */
    public FluidState m_60819_() {
        return block.fluidState(this);
    }

    public RenderShape m_60799_() {
        return block.renderShape();
    }

    /** Has a block entity. */
    public boolean m_155947_() {
        return block.hasBlockEntity();
    }

    /** Has a random model offset (plants). */
    public boolean m_271730_() {
        return block.hasOffset();
    }

    /** The model offset at pos: up to a quarter block sideways for offset blocks, else zero. */
    public Vec3 m_60824_(Level level, BlockPos pos) {
        if (!block.hasOffset()) return Vec3.f_82478_;
        long seed = m_60726_(new BlockPos(pos.m_123341_(), 0, pos.m_123343_()));
        double ox = ((seed & 0xFFFF) / 65535.0 - 0.5) * 0.5;
        double oz = ((seed >>> 16 & 0xFFFF) / 65535.0 - 0.5) * 0.5;
        return new Vec3(ox, 0.0, oz);
    }

    /** A seed fixed by the position (for model variants and offsets): a SplitMix64 hash. */
    public long m_60726_(BlockPos pos) {
        long h = pos.m_121878_() + 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /** Light emission, 0-15. */
    public int m_60791_() {
        return block.lightEmission();
    }

    /** Is in the block tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.is(tag);
    }

    /** Solid render: an opaque full cube that hides its neighbours' faces. */
    public boolean m_60804_(Level level, BlockPos pos) {
        return block.isOpaque() && Block.m_49916_(m_60812_(level, pos));
    }

    @Override
    public String toString() {
        return block.describe(this);
    }
}
