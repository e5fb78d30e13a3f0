/* Stand-in for Minecraft's Screenshot: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Saves a screenshot; nothing is drawn here, so the image is blank at the target's size. */
public class Screenshot {
    private Screenshot() {
    }

    public static void m_92295_(File gameDirectory, String name, RenderTarget target, Consumer<Component> message) {
        File folder = new File(gameDirectory, "screenshots");
        File file = new File(folder, name);
        try (NativeImage image = new NativeImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), true)) {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Could not make " + folder);
            }
            image.writeToFile(file.toPath());
            message.accept(Component.m_237113_("Saved screenshot as " + file.getName()));
        } catch (IOException e) {
            message.accept(Component.m_237113_("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
