/* Stand-in for Minecraft's ResourceKey: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** A typed key: the registry it belongs to and the id within it. Keys are interned. */
public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();

    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** The key of an entry {@code location} in the registry named by {@code registry}. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) VALUES.computeIfAbsent(registry.location + " / " + location,
                k -> new ResourceKey<>(registry.location, location));
    }

    /** The key naming a registry. */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation location) {
        ResourceLocation root = new ResourceLocation("minecraft", "root");
        return (ResourceKey<Registry<T>>) VALUES.computeIfAbsent(root + " / " + location,
                k -> new ResourceKey<>(root, location));
    }

    public ResourceLocation m_135782_() {
        return location;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
