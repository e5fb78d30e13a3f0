/* Stand-in for Minecraft's Entity: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Something in a level: id, position (and the position one tick ago), box from its type's size,
 * motion, rotation, ground and water contact. It moves only when the host sets it.
 */
public class Entity {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private final Level level;
    private final RandomSource random = RandomSource.m_216327_();
    private int id = COUNTER.incrementAndGet();
    private Vec3 position = Vec3.f_82478_;
    private Vec3 motion = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private float yRotO;
    private float xRotO;
    private boolean onGround;
    private boolean invisible;
    private boolean removed;

    /** Previous x, y, z (where the entity was a tick ago). */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** Ticks lived. */
    public int f_19797_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    // --- host hooks ---

    /**
     * Sets the position. The previous position is kept (see {@link #m_8119_}), except before the
     * first tick, when it follows.
     */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        if (f_19797_ == 0) {
            f_19854_ = x;
            f_19855_ = y;
            f_19856_ = z;
        }
    }

    /** Sets the id. */
    public void m_20234_(int id) {
        this.id = id;
    }

    /** Sets the yaw, degrees (0 faces +z, 90 faces -x). */
    public void m_146922_(float yaw) {
        yRot = yaw;
    }

    /** Sets the pitch, degrees (positive looks down). */
    public void m_146926_(float pitch) {
        xRot = pitch;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.motion = motion;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    /** Marks the entity removed (the level's removeEntity does this too). */
    public void setRemoved() {
        removed = true;
    }

    /** One tick: the current position and rotation become the previous ones. */
    public void m_8119_() {
        f_19854_ = position.f_82479_;
        f_19855_ = position.f_82480_;
        f_19856_ = position.f_82481_;
        yRotO = yRot;
        xRotO = xRot;
        f_19797_++;
    }

    // --- what the mod reads ---

    public int m_19879_() {
        return id;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public Level m_9236_() {
        return level;
    }

    public RandomSource m_217043_() {
        return random;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    /** Block position containing the entity's feet. */
    public BlockPos m_20183_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
    }

    /** Box width. */
    public float m_20205_() {
        return type.width() * sizeScale();
    }

    /** Box height. */
    public float m_20206_() {
        return type.height() * sizeScale();
    }

    /** Size factor applied to the type's box (babies are smaller). */
    protected float sizeScale() {
        return 1.0F;
    }

    /** Eye height above the feet. */
    protected float eyeHeight() {
        return m_20206_() * 0.85F;
    }

    /** Bounding box: width by height, centred on x/z, standing on y. */
    public AABB m_20191_() {
        double half = m_20205_() / 2.0;
        return new AABB(position.f_82479_ - half, position.f_82480_, position.f_82481_ - half,
                position.f_82479_ + half, position.f_82480_ + m_20206_(), position.f_82481_ + half);
    }

    /** Eye height above the feet. */
    public float m_20192_() {
        return eyeHeight();
    }

    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, position.f_82480_ + eyeHeight(), position.f_82481_);
    }

    /** Motion per tick. */
    public Vec3 m_20184_() {
        return motion;
    }

    public boolean m_20096_() {
        return onGround;
    }

    /** Look direction now. */
    public Vec3 m_20154_() {
        return view(xRot, yRot);
    }

    /** Look direction between the last tick (0) and now (1). */
    public Vec3 m_20252_(float partialTick) {
        if (partialTick == 1.0F) return m_20154_();
        return view(xRotO + (xRot - xRotO) * partialTick, yRotO + (yRot - yRotO) * partialTick);
    }

    private static Vec3 view(float pitch, float yaw) {
        double p = Math.toRadians(pitch);
        double y = Math.toRadians(-yaw);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public double m_20280_(Entity other) {
        return position.m_82557_(other.position);
    }

    public double m_20238_(Vec3 point) {
        return position.m_82557_(point);
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_20145_() {
        return invisible;
    }

    /** Spectating players only. */
    public boolean m_5833_() {
        return false;
    }

    /** In water: some water block's surface reaches above the bottom of the box. */
    public boolean m_20069_() {
        AABB box = m_20191_().m_82400_(-0.001);
        for (int x = floor(box.f_82288_); x <= floor(box.f_82291_); x++) {
            for (int y = floor(box.f_82289_); y <= floor(box.f_82292_); y++) {
                for (int z = floor(box.f_82290_); z <= floor(box.f_82293_); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    FluidState fluid = level.m_6425_(pos);
                    if (fluid.getType() == Fluids.WATER && y + fluid.m_76155_(level, pos) >= box.f_82289_) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** In water, or in rain at the feet or the top of the box. */
    public boolean m_20070_() {
        return m_20069_() || level.m_46758_(m_20183_())
                || level.m_46758_(BlockPos.m_274561_(position.f_82479_, m_20191_().f_82292_, position.f_82481_));
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + String.format(" (%.2f, %.2f, %.2f)",
                position.f_82479_, position.f_82480_, position.f_82481_);
    }
}
