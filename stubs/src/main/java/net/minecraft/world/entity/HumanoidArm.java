/* Stand-in for Minecraft's HumanoidArm: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.entity;

/** Left or right arm. */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
