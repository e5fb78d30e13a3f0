/* Stand-in for Minecraft's GameRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Holds the main camera and the light texture; draws nothing. */
public class GameRenderer {
    private final Camera camera = new Camera();
    private final LightTexture light = new LightTexture();

    public Camera m_109153_() {
        return camera;
    }

    public LightTexture m_109154_() {
        return light;
    }

    /** The game's translucent entity shader, which is not loaded here (named as the dev scripts call it). */
    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return null;
    }
}
