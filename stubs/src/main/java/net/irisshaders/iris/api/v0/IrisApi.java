/* Stand-in for net.irisshaders.iris' IrisApi: a plain replacement with only what Cruor calls; not that mod's code. */
package net.irisshaders.iris.api.v0;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.irisshaders.iris.pbr.loader.PBRTextureLoader;
import net.irisshaders.iris.pbr.loader.PBRTextureLoaderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;

/** Whether a shader pack is in use, and the specular maps it has loaded. */
public final class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    private final IrisApiConfig config = new IrisApiConfig(this);
    private boolean inUse;
    /** Host hook: the specular map each texture handed over when the pack loaded, by texture. */
    public final Map<AbstractTexture, AbstractTexture> specularMaps = new IdentityHashMap<>();

    private IrisApi() {
    }

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return inUse;
    }

    /** No shadow pass is drawn here. */
    public boolean isRenderingShadowPass() {
        return false;
    }

    public IrisApiConfig getConfig() {
        return config;
    }

    void apply(boolean enabled) {
        inUse = enabled;
        specularMaps.clear();
    }

    /**
     * Host hook, for each frame drawn with the pack: the textures there are that have no maps yet
     * get them from the loader registered for their class, as when the pack first binds them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void loadMaps() {
        if (!inUse) return;
        Minecraft mc = Minecraft.m_91087_();
        for (AbstractTexture texture : List.copyOf(mc.m_91097_().all())) {
            PBRTextureLoader loader = PBRTextureLoaderRegistry.INSTANCE.getLoader(texture.getClass());
            if (loader != null && !specularMaps.containsKey(texture))
                loader.load(texture, mc.m_91098_(), map -> specularMaps.put(texture, map));
        }
    }
}
