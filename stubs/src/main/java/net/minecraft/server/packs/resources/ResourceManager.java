/* Stand-in for Minecraft's ResourceManager: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/** Serves the resources of the loaded packs. */
public interface ResourceManager extends ResourceProvider {
    /**
     * Every resource under {@code folder} (in all namespaces, sub-folders included; "" for all) whose
     * id passes {@code filter}, sorted by id; ids are {@code namespace:folder/...}.
     */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter);
}
