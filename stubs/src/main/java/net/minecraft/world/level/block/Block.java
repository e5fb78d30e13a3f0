/* Stand-in for Minecraft's Block: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A kind of block. It owns its states (one, or a few variants such as snow layers), and decides
 * their collision shape, fluid, render shape and tags. Every state gets a global id in creation
 * order, so ids are stable for one program run.
 */
public class Block {
    private static final List<BlockState> BY_ID = new ArrayList<>();
    private static final VoxelShape CUBE = Shapes.m_83048_(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    private final String id;
    private final Properties properties;
    private final BlockState[] states;

    /** Host hook: a block with one state. */
    public Block(String id, Properties properties) {
        this(id, properties, 1);
    }

    /** A block with {@code variants} states, numbered 0 up; state 0 is the default. */
    protected Block(String id, Properties properties, int variants) {
        this.id = id;
        this.properties = properties;
        this.states = new BlockState[variants];
        synchronized (BY_ID) {
            for (int i = 0; i < variants; i++) {
                states[i] = new BlockState(this, i, BY_ID.size());
                BY_ID.add(states[i]);
            }
        }
    }

    /** Default state. */
    public BlockState m_49966_() {
        return states[0];
    }

    /** Has a dynamic shape (one that may change without a state change); none here do. */
    public boolean m_49967_() {
        return false;
    }

    /** Whether the shape fills the unit cube exactly. */
    public static boolean m_49916_(VoxelShape shape) {
        return !Shapes.m_83157_(shape, CUBE, BooleanOp.f_82687_);
    }

    /** A state's global id. */
    public static int m_49956_(BlockState state) {
        return state == null ? 0 : state.id();
    }

    /** The state with a global id; air's default state for an unknown id. */
    public static BlockState m_49803_(int id) {
        BlockState air = Blocks.AIR.m_49966_();
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : air;
        }
    }

    /** The collision shape of one of this block's states. */
    public VoxelShape collisionShape(BlockState state) {
        return properties.shape != null ? properties.shape : CUBE;
    }

    /** The fluid held by one of this block's states. */
    public FluidState fluidState(BlockState state) {
        return FluidState.EMPTY;
    }

    public boolean isAir() {
        return properties.air;
    }

    public boolean isOpaque() {
        return properties.opaque;
    }

    public RenderShape renderShape() {
        return properties.render;
    }

    public boolean hasBlockEntity() {
        return properties.blockEntity;
    }

    public boolean hasOffset() {
        return properties.offset;
    }

    public int lightEmission() {
        return properties.light;
    }

    /** Whether this block is in the tag. */
    public boolean is(TagKey<Block> tag) {
        return properties.tags.contains(tag);
    }

    /** The block id, e.g. {@code minecraft:stone}. */
    public String id() {
        return "minecraft:" + id;
    }

    /** Text for one of this block's states. */
    public String describe(BlockState state) {
        return id();
    }

    @Override
    public String toString() {
        return "Block{" + id() + "}";
    }

    /** Host hook: what a block is like. By default an opaque full cube drawn from its model. */
    public static final class Properties {
        VoxelShape shape;
        boolean air;
        boolean opaque = true;
        boolean blockEntity;
        boolean offset;
        int light;
        RenderShape render = RenderShape.MODEL;
        final Set<TagKey<Block>> tags = new HashSet<>();

        /** Air: no shape, not drawn. */
        public Properties air() {
            air = true;
            opaque = false;
            render = RenderShape.INVISIBLE;
            return noCollision();
        }

        /** Nothing to collide with (plants, fluids). */
        public Properties noCollision() {
            shape = Shapes.m_83040_();
            opaque = false;
            return this;
        }

        /** A single box, in block units (0-1). */
        public Properties box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            shape = Shapes.m_83048_(minX, minY, minZ, maxX, maxY, maxZ);
            opaque = false;
            return this;
        }

        /** Lets light and sight through (glass, leaves, ice). */
        public Properties seeThrough() {
            opaque = false;
            return this;
        }

        /** Not drawn from a model (fluids). */
        public Properties invisible() {
            render = RenderShape.INVISIBLE;
            return this;
        }

        /** Has a block entity; {@code animated} ones (chests) are drawn by its renderer. */
        public Properties blockEntity(boolean animated) {
            blockEntity = true;
            if (animated) render = RenderShape.ENTITYBLOCK_ANIMATED;
            return this;
        }

        /** Drawn with a random sideways offset (plants). */
        public Properties offset() {
            offset = true;
            return this;
        }

        public Properties light(int level) {
            light = level;
            return this;
        }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... keys) {
            tags.addAll(List.of(keys));
            return this;
        }
    }
}
