/* Stand-in for Minecraft's ResourceManagerReloadListener: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.resources;

/** A reload listener that does all its work in one call with the new resources. */
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void m_6213_(ResourceManager manager);
}
