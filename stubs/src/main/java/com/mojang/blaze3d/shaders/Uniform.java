/* Stand-in for Minecraft's Uniform: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

/** A shader uniform that only keeps the values set on it. */
public class Uniform {
    private final String name;
    private float[] values;

    public Uniform(String name, float[] values) {
        this.name = name;
        this.values = values.clone();
    }

    public void m_5985_(float value) {
        values = new float[] {value};
    }

    public void m_5889_(float x, float y, float z) {
        values = new float[] {x, y, z};
    }

    @Override
    public String toString() {
        return name + Arrays.toString(values);
    }
}
