/* Stand-in for Minecraft's BakedQuad: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * One quad of a baked model: four vertices of eight ints each (x, y, z as float bits, colour,
 * u, v as float bits, light, normal), the sprite it shows and the side it faces.
 */
public class BakedQuad {
    private final int[] vertices;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] m_111303_() {
        return vertices;
    }

    public TextureAtlasSprite m_173410_() {
        return sprite;
    }

    public Direction m_111306_() {
        return direction;
    }

    public boolean m_111307_() {
        return shade;
    }
}
