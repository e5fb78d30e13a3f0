/* Stand-in for Minecraft's PreparableReloadListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.resources;

/** Something told when the resources are reloaded. */
public interface PreparableReloadListener {
}
