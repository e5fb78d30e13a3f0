/* Stand-in for Forge's FMLEnvironment: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** Host hook: the physical side this game runs as (CLIENT for the start). */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
