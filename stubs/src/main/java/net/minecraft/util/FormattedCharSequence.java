/* Stand-in for Minecraft's FormattedCharSequence: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.util;

/** A line of styled text, ready to draw. */
public interface FormattedCharSequence {
}
