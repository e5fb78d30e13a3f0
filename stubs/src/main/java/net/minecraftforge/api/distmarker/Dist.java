/* Stand-in for Forge's Dist: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.api.distmarker;

/** The physical side a game runs as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
