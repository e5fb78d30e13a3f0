/* Stand-in for Minecraft's SoundInstance: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound to be played. */
public interface SoundInstance {
    ResourceLocation m_7904_();
}
