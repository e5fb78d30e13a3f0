/* Stand-in for Minecraft's RenderTarget: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.pipeline;

/** A frame buffer of a given size; nothing is drawn into it. */
public class RenderTarget {
    public int f_83915_;
    public int f_83916_;

    public RenderTarget(int width, int height) {
        this.f_83915_ = width;
        this.f_83916_ = height;
    }
}
