/* Stand-in for Minecraft's Level: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A world: blocks from a {@link BlockStore} (which a server and a client level may share), the
 * entities added to it, the game time and the weather. Sounds and particles are dropped.
 */
public abstract class Level {
    /** The overworld's key (host hook). */
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("minecraft", "dimension")),
            new ResourceLocation("minecraft", "overworld"));
    private static final DimensionType OVERWORLD_TYPE = new DimensionType(true);

    private final BlockStore blocks;
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private long gameTime;
    private long dayTime;
    private float rainLevel;

    protected Level(BlockStore blocks) {
        this.blocks = blocks;
    }

    // --- blocks and fluids ---

    /** Block state at pos (air where nothing is set). */
    public BlockState m_8055_(BlockPos pos) {
        return blocks.get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Fluid state at pos. */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** Host hook: sets a block and returns the state it replaced. */
    public BlockState setBlock(BlockPos pos, BlockState state) {
        return blocks.set(pos, state);
    }

    /** Lowest block y. */
    public int m_141937_() {
        return BlockStore.MIN_Y;
    }

    /** Whether pos is inside the world (all of it is loaded). */
    public boolean m_46749_(BlockPos pos) {
        return BlockStore.inside(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    /** Whether the chunk at chunk coordinates is loaded: every chunk inside the world is. */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return Math.abs((long) chunkX * 16) < BlockStore.BORDER && Math.abs((long) chunkZ * 16) < BlockStore.BORDER;
    }

    /** The y just above the top block of the column that blocks motion or holds a fluid. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        for (int y = Math.min(blocks.top(), BlockStore.MIN_Y + BlockStore.HEIGHT - 1); y >= BlockStore.MIN_Y; y--) {
            BlockState state = blocks.get(x, y, z);
            if (!state.m_60795_() && (!state.m_60819_().m_76178_()
                    || !state.m_60812_(this, new BlockPos(x, y, z)).m_83281_())) {
                return y + 1;
            }
        }
        return BlockStore.MIN_Y;
    }

    /** Face shade: 1 when unshaded, else by face (top brightest, bottom darkest). */
    public float m_7717_(Direction face, boolean shade) {
        if (!shade) return 1.0F;
        return switch (face) {
            case DOWN -> 0.5F;
            case UP -> 1.0F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    public ResourceKey<Level> m_46472_() {
        return OVERWORLD;
    }

    public DimensionType m_6042_() {
        return OVERWORLD_TYPE;
    }

    // --- time and weather ---

    public long m_46467_() {
        return gameTime;
    }

    /** Host hook: one tick passes (game time and time of day). */
    public void advanceTime() {
        gameTime++;
        dayTime++;
    }

    /** Raining. */
    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    /** Rain falls on pos: it rains and nothing above blocks the sky. */
    public boolean m_46758_(BlockPos pos) {
        return m_46471_() && pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_());
    }

    /** Rain level. */
    public float m_46722_(float partialTick) {
        return rainLevel;
    }

    /** Sun angle as a fraction of a turn: 0 at noon, 0.5 at midnight. */
    public float m_46490_(float partialTick) {
        double day = (dayTime + partialTick) / 24000.0 - 0.25;
        return (float) (day - Math.floor(day));
    }

    /** Moon brightness: full moon 1, new moon 0, over an eight-day cycle. */
    public float m_46940_() {
        long phase = Math.floorMod(Math.floorDiv(dayTime, 24000L), 8L);
        return (float) (0.5 + 0.5 * Math.cos(phase * Math.PI / 4.0));
    }

    /** Sky colour: a clear blue scaled by daylight and dimmed by rain. */
    public Vec3 m_171660_(Vec3 at, float partialTick) {
        double light = Math.cos(m_46490_(partialTick) * Math.PI * 2.0) * 2.0 + 0.5;
        light = Math.max(0.0, Math.min(1.0, light)) * (1.0 - rainLevel * 0.75);
        return new Vec3(0.47 * light, 0.65 * light, 1.0 * light);
    }

    // --- entities ---

    /** Host hook: adds (or replaces, by id) an entity. */
    public void addEntity(Entity entity) {
        entities.put(entity.m_19879_(), entity);
    }

    /** Host hook: takes the entity with this id out of the level and marks it removed. */
    public Entity removeEntity(int id) {
        Entity entity = entities.remove(id);
        if (entity != null) entity.setRemoved();
        return entity;
    }

    /** The entity with this id, or null. */
    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    /** Host hook: every entity, in the order added. */
    public List<Entity> entities() {
        return new ArrayList<>(entities.values());
    }

    /** Entities of the class whose box touches area and that pass the test. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB area, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (!type.isInstance(entity) || entity.m_213877_()) continue;
            AABB box = entity.m_20191_();
            if (box.f_82291_ < area.f_82288_ || box.f_82288_ > area.f_82291_
                    || box.f_82292_ < area.f_82289_ || box.f_82289_ > area.f_82292_
                    || box.f_82293_ < area.f_82290_ || box.f_82290_ > area.f_82293_) continue;
            T cast = type.cast(entity);
            if (test.test(cast)) out.add(cast);
        }
        return out;
    }

    /** Entities of the class whose box touches area, spectators left out. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB area) {
        return m_6443_(type, area, entity -> !entity.m_5833_());
    }

    // --- sounds and particles (neither heard nor drawn) ---

    /** Plays a sound at a point for this side only. */
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch, boolean distanceDelay) {
    }

    /** Adds a particle. */
    public void m_7106_(ParticleOptions type, double x, double y, double z, double dx, double dy, double dz) {
    }
}
