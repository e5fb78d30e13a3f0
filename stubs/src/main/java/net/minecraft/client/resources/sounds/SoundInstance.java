/* Stand-in for Minecraft's SoundInstance: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.resources.sounds;

/** A sound to be played. */
public interface SoundInstance {
}
