/* Stand-in for Minecraft's NarratableEntry: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.gui.narration;

/** Something on a screen the narrator can read out; nothing is narrated here. */
public interface NarratableEntry {
}
