/* Stand-in for Minecraft's BufferBuilder: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

/**
 * Counts the vertices given between {@link #m_166779_ begin} and {@link #m_231168_ end}; what they
 * hold is not kept.
 */
public class BufferBuilder implements VertexConsumer {
    private int vertices;
    private boolean building;

    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        building = true;
        vertices = 0;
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
        return new RenderedBuffer(vertices);
    }

    private void put() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        vertices++;
    }

    @Override
    public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                        float u, float v, int overlay, int light,
                        float normalX, float normalY, float normalZ) {
        put();
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        put();
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    /** What a finished build holds, ready to upload into a {@link VertexBuffer}. */
    public static final class RenderedBuffer {
        private final int vertices;

        RenderedBuffer(int vertices) {
            this.vertices = vertices;
        }

        /** Host hook: how many vertices were recorded. */
        public int vertexCount() {
            return vertices;
        }
    }
}
