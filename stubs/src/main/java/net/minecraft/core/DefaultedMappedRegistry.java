/* Stand-in for Minecraft's DefaultedMappedRegistry: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * The registry used for the built-in registries. Its entries register themselves from their owner
 * class's static initializer, so the first read loads that class.
 */
public class DefaultedMappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final String ownerClass;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private volatile boolean loaded;

    /**
     * @param key        the registry's key
     * @param defaultId  the id whose entry answers unknown ids
     * @param ownerClass the class whose static initializer registers the entries
     */
    public DefaultedMappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId, String ownerClass) {
        this.key = key;
        this.defaultId = defaultId;
        this.ownerClass = ownerClass;
    }

    synchronized void register(ResourceLocation id, T value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    private void ensureLoaded() {
        if (loaded) return;
        try {
            // Waits for another thread's initialization of the owner; returns at once on the thread doing it.
            Class.forName(ownerClass, true, DefaultedMappedRegistry.class.getClassLoader());
            loaded = true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Owner of registry " + key.m_135782_() + " is missing: " + ownerClass, e);
        }
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        ensureLoaded();
        synchronized (this) {
            T value = id == null ? null : byId.get(id);
            return value != null ? value : byId.get(defaultId);
        }
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        ensureLoaded();
        synchronized (this) {
            return byValue.get(value);
        }
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        ensureLoaded();
        synchronized (this) {
            return byId.containsKey(id);
        }
    }

    @Override
    public Iterator<T> iterator() {
        ensureLoaded();
        List<T> copy;
        synchronized (this) {
            copy = new ArrayList<>(byId.values());
        }
        return Collections.unmodifiableList(copy).iterator();
    }
}
