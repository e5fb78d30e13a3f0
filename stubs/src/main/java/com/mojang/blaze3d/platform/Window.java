/* Stand-in for Minecraft's Window: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.platform;

/** The game window; the start owns the real one, so nothing is switched here. */
public class Window {
    /** Named as the dev scripts call it. */
    public void updateVsync(boolean on) {
    }
}
