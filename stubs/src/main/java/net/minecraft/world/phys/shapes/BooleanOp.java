/* Stand-in for Minecraft's BooleanOp: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.phys.shapes;

/** How two shapes combine: applied to "inside first" and "inside second" at each point. */
@FunctionalInterface
public interface BooleanOp {
    /** Inside either shape. */
    BooleanOp f_82695_ = (a, b) -> a || b;
    /** Inside exactly one of the shapes. */
    BooleanOp f_82687_ = (a, b) -> a != b;

    boolean m_82701_(boolean a, boolean b);
}
