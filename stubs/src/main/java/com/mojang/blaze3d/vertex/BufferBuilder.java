/* Stand-in for Minecraft's BufferBuilder: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

/**
 * Records the vertices given between {@link #m_166779_ begin} and {@link #m_231168_ end} as
 * floats, {@link #STRIDE} a vertex: x y z, r g b a (0..1), u v, overlay, light (as int bits)
 * and the normal.
 */
public class BufferBuilder implements VertexConsumer {
    /** Floats a recorded vertex takes. */
    public static final int STRIDE = 14;

    private float[] data;
    private int vertices;
    private boolean building;
    // The vertex being built element by element.
    private final float[] current = new float[STRIDE];
    private boolean defaultColour;
    private final float[] defaults = new float[4];

    public BufferBuilder(int capacity) {
        this.data = new float[Math.max(STRIDE, capacity / 4 / STRIDE * STRIDE)];
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        vertices = 0;
        clearCurrent();
    }

    /** The finished vertices, or null when none were given. */
    public RenderedBuffer m_231168_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        if (vertices == 0) {
            return null;
        }
        return new RenderedBuffer(Arrays.copyOf(data, vertices * STRIDE), vertices);
    }

    private void ensureBuilding() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
    }

    private void clearCurrent() {
        Arrays.fill(current, 0);
        current[3] = current[4] = current[5] = current[6] = 1;
    }

    private void put(float[] vertex) {
        ensureBuilding();
        if ((vertices + 1) * STRIDE > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(vertex, 0, data, vertices * STRIDE, STRIDE);
        vertices++;
    }

    @Override
    public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                        float u, float v, int overlay, int light,
                        float normalX, float normalY, float normalZ) {
        float[] vertex = {x, y, z, red, green, blue, alpha, u, v,
                Float.intBitsToFloat(overlay), Float.intBitsToFloat(light), normalX, normalY, normalZ};
        if (defaultColour) {
            System.arraycopy(defaults, 0, vertex, 3, 4);
        }
        put(vertex);
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        current[0] = (float) x;
        current[1] = (float) y;
        current[2] = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        current[3] = red / 255.0F;
        current[4] = green / 255.0F;
        current[5] = blue / 255.0F;
        current[6] = alpha / 255.0F;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        current[7] = u;
        current[8] = v;
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        current[9] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        current[10] = Float.intBitsToFloat(u & 0xFFFF | v << 16);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        current[11] = x;
        current[12] = y;
        current[13] = z;
        return this;
    }

    @Override
    public void m_5752_() {
        if (defaultColour) {
            System.arraycopy(defaults, 0, current, 3, 4);
        }
        put(current);
        clearCurrent();
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        defaultColour = true;
        defaults[0] = red / 255.0F;
        defaults[1] = green / 255.0F;
        defaults[2] = blue / 255.0F;
        defaults[3] = alpha / 255.0F;
    }

    @Override
    public void m_141991_() {
        defaultColour = false;
    }

    /** What a finished build holds, ready to upload into a {@link VertexBuffer}. */
    public static final class RenderedBuffer {
        private final float[] data;
        private final int vertices;

        RenderedBuffer(float[] data, int vertices) {
            this.data = data;
            this.vertices = vertices;
        }

        /** Host hook: how many vertices were recorded. */
        public int vertexCount() {
            return vertices;
        }

        /** Host hook: the recorded vertices, {@link #STRIDE} floats each. */
        public float[] data() {
            return data;
        }
    }
}
