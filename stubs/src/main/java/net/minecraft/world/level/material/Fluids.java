/* Stand-in for Minecraft's Fluids: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

/** The fluid kinds (host hooks; the still and flowing forms share one Fluid here). */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid LAVA = new Fluid("lava", FluidTags.f_13132_);

    private Fluids() {
    }
}
