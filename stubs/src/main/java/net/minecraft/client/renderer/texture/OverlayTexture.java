/* Stand-in for Minecraft's OverlayTexture: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** No hurt tint and no white flash: u 0, v 10 packed as u | v << 16. */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {
    }
}
