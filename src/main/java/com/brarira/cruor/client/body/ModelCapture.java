/*
 * Records what a model draws instead of drawing it: vertex positions and UVs, plus a texture and
 * pivot for each quad. Both vertex paths end in add, which groups every four vertices into a quad.
 * At a quad's first vertex, add reads PartTexture.current and PartPivot, so these must be set
 * before that quad's vertices arrive. Callers reset with begin, read quads, and may rotate
 * positions with toWorld. Colour, overlay, light and normal data are dropped.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Vector3f;

final class ModelCapture implements VertexConsumer {
    /**
     * Three floats per vertex; uv holds two per vertex, pivot three per quad and texture one per
     * quad, so 4096 vertices match 1024 quads.
     */
    float[] pos = new float[4096 * 3];
    float[] uv = new float[4096 * 2];
    float[] pivot = new float[1024 * 3];
    ResourceLocation[] texture = new ResourceLocation[1024];
    int vertices;

    /**
     * Only the count resets; old array contents are overwritten as new vertices arrive.
     */
    void begin() {
        vertices = 0;
    }

    /**
     * Integer division drops a trailing partial quad: 10 vertices give 2.
     */
    int quads() {
        return vertices / 4;
    }

    /**
     * Rotates positions in place, so a second call rotates them twice.
     */
    void toWorld(Matrix3f inverseViewRotation) {
        Vector3f v = new Vector3f();
        for (int i = 0; i < vertices; i++) {
            v.set(pos[i * 3], pos[i * 3 + 1], pos[i * 3 + 2]).mul(inverseViewRotation);
            pos[i * 3] = v.x;
            pos[i * 3 + 1] = v.y;
            pos[i * 3 + 2] = v.z;
        }
    }

    private void add(double x, double y, double z, float u, float v) {
        // Only pos is checked, and doubling all four arrays together keeps their 4:1 ratio. At
        // vertex 4096, 12291 exceeds 12288, so everything doubles.
        if (vertices * 3 + 3 > pos.length) {
            pos = Arrays.copyOf(pos, pos.length * 2);
            uv = Arrays.copyOf(uv, uv.length * 2);
            pivot = Arrays.copyOf(pivot, pivot.length * 2);
            texture = Arrays.copyOf(texture, texture.length * 2);
        }
        // A count that is a multiple of four marks a quad's first vertex, the only point where its
        // texture and pivot are stored.
        if ((vertices & 3) == 0) {
            texture[vertices / 4] = PartTexture.current;
            int q = vertices / 4 * 3;
            pivot[q] = PartPivot.x;
            pivot[q + 1] = PartPivot.y;
            pivot[q + 2] = PartPivot.z;
        }
        pos[vertices * 3] = (float) x;
        pos[vertices * 3 + 1] = (float) y;
        pos[vertices * 3 + 2] = (float) z;
        uv[vertices * 2] = u;
        uv[vertices * 2 + 1] = v;
        vertices++;
    }

    @Override
    public void m_5954_(float x, float y, float z, float red, float green,
            float blue, float alpha, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ) {
        add(x, y, z, u, v);
    }

    // Position and UV from the element-by-element path, held until the
    // vertex ends.
    private double vx;
    private double vy;
    private double vz;
    private float vu;
    private float vv;

    /**
     * Nothing is stored until the vertex ends, so a position without an end call is lost.
     */
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        vx = x;
        vy = y;
        vz = z;
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        vu = u;
        vv = v;
        return this;
    }

    @Override
    public void m_5752_() {
        add(vx, vy, vz, vu, vv);
    }

    /**
     * Discarded; it returns this only so chained calls keep working.
     */
    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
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
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }
}
