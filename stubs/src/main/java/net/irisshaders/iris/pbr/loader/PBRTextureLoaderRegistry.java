/* Stand-in for net.irisshaders.iris' PBRTextureLoaderRegistry: a plain replacement with only what Cruor calls; not that mod's code. */
package net.irisshaders.iris.pbr.loader;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** Loaders by the texture class they serve. */
public final class PBRTextureLoaderRegistry {
    public static final PBRTextureLoaderRegistry INSTANCE = new PBRTextureLoaderRegistry();

    private final Map<Class<?>, PBRTextureLoader<?>> loaders = new HashMap<>();

    private PBRTextureLoaderRegistry() {
    }

    public <T extends AbstractTexture> void register(Class<? extends T> type, PBRTextureLoader<T> loader) {
        loaders.put(type, loader);
    }

    public PBRTextureLoader<?> getLoader(Class<?> type) {
        return loaders.get(type);
    }
}
