/* Stand-in for Minecraft's LightTexture: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

/** The lightmap; turning it on or off only sets a flag. */
public class LightTexture {
    private boolean on;

    public void m_109896_() {
        on = true;
    }

    public void m_109891_() {
        on = false;
    }

    /** Host hook: whether the lightmap is turned on. */
    public boolean on() {
        return on;
    }
}
