/* Stand-in for Minecraft's LivingEntity: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** An entity with health, a body yaw, equipment and an age (baby or adult). */
public abstract class LivingEntity extends Entity {
    /** Body yaw now and a tick ago, degrees. */
    public float f_20883_;
    public float f_20884_;
    /** Head yaw, degrees (named as the dev scripts call it). */
    public float yHeadRot;
    /** Swinging an arm. */
    public boolean f_20911_;

    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float maxHealth;
    private float health;
    private DamageSource lastDamageSource;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private boolean baby;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        maxHealth = type.maxHealth() > 0 ? type.maxHealth() : 20.0F;
        health = maxHealth;
    }

    // --- host hooks ---

    /** Sets the health, kept within 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(maxHealth, health));
    }

    /** Takes damage: records the source and lowers the health. Events are the host's to post. */
    public boolean hurt(DamageSource source, float amount) {
        lastDamageSource = source;
        m_21153_(health - amount);
        return true;
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        f_20884_ = f_20883_;
    }

    // --- what the mod reads ---

    public float m_21223_() {
        return health;
    }

    public float m_21233_() {
        return maxHealth;
    }

    /** Dead or dying: no health left. */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && health > 0.0F;
    }

    /** The last damage taken, or null. */
    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    public MobType m_6336_() {
        return MobType.UNDEFINED;
    }

    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    /** Main-hand item. */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** Off-hand item. */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm m_5737_() {
        return mainArm;
    }

    public boolean m_6162_() {
        return baby;
    }

    /** Size scale: babies are half size. */
    public float m_6134_() {
        return baby ? 0.5F : 1.0F;
    }

    @Override
    protected float sizeScale() {
        return m_6134_();
    }

    /** Living things are drawn turned by their body yaw. */
    public float m_213816_() {
        return f_20883_;
    }
}
