/* Stand-in for Minecraft's SimpleTexture: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture read from an image in the resources. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }

    @Override
    public void m_6704_(ResourceManager resources) throws IOException {
        if (resources == null) {
            throw new IOException("No resources to read " + f_118129_ + " from");
        }
        try (NativeImage image = read(resources)) {
            m_117966_();
            GlStateManager._texImage2D(image.m_84982_(), image.m_85084_());
            image.m_85040_(0, 0, 0, false);
        }
    }

    /**
     * The image, or for the game's own entity skins and armour textures, which are not here, a
     * blank opaque one of their usual size (64 by 64, armour 64 by 32).
     */
    private NativeImage read(ResourceManager resources) throws IOException {
        try (InputStream in = resources.m_215595_(f_118129_)) {
            return NativeImage.m_85058_(in);
        } catch (FileNotFoundException e) {
            String path = f_118129_.m_135815_();
            boolean armour = path.startsWith("textures/models/armor/");
            if (!armour && !path.startsWith("textures/entity/")) {
                throw e;
            }
            NativeImage blank = new NativeImage(64, armour ? 32 : 64, false);
            blank.m_84997_(0, 0, 64, armour ? 32 : 64, 0xFFFFFFFF);
            return blank;
        }
    }
}
