/* Stand-in for Minecraft's DefaultVertexFormat: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Position, colour, uv, overlay, light and normal: the entity format. */
    public static final VertexFormat f_85812_ = new VertexFormat("new_entity");

    private DefaultVertexFormat() {
    }
}
