/* Stand-in for Minecraft's VertexFormat: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

/** A named vertex layout; only its name is kept. */
public class VertexFormat {
    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        QUADS
    }
}
