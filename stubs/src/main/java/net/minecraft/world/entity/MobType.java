/* Stand-in for Minecraft's MobType: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

/** A mob's creature group. */
public class MobType {
    /** Plain creatures (host hook name). */
    public static final MobType UNDEFINED = new MobType("undefined");
    /** Undead. */
    public static final MobType f_21641_ = new MobType("undead");
    /** Arthropods. */
    public static final MobType f_21642_ = new MobType("arthropod");

    private final String name;

    private MobType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
