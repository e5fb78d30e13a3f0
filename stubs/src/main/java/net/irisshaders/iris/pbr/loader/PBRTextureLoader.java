/* Stand-in for net.irisshaders.iris' PBRTextureLoader: a plain replacement with only what Cruor calls; not that mod's code. */
package net.irisshaders.iris.pbr.loader;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.server.packs.resources.ResourceManager;

/** Makes the PBR maps of one kind of texture. */
public interface PBRTextureLoader<T extends AbstractTexture> {
    void load(T texture, ResourceManager resourceManager, PBRTextureConsumer pbrTextureConsumer);

    /** Takes the maps a loader makes. */
    interface PBRTextureConsumer {
        void acceptSpecularTexture(AbstractTexture texture);
    }
}
