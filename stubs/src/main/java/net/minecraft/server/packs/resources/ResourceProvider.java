/* Stand-in for Minecraft's ResourceProvider: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds resources by id. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> m_213713_(ResourceLocation id);

    /** Opens the resource. @throws FileNotFoundException when there is none */
    default InputStream m_215595_(ResourceLocation id) throws IOException {
        Optional<Resource> resource = m_213713_(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        return resource.get().m_215507_();
    }
}
