/*
 * Collects a vertex set through the chained builder calls (position first, then color, UV,
 * overlay, light and normal) and passes it whole to the subclass's vertex method. Starting a new
 * vertex, calling the whole-vertex addVertex or calling flush() first hands on any vertex still
 * held, so vertices keep their order. The last one stays held until flush() is called.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.FastColor;

/**
 * A consumer that hands every vertex on whole. A vertex built field by field is held until the
 * next vertex starts or {@link #flush()} is called.
 */
abstract class VertexSink implements VertexConsumer {
    /**
     * True from a position-only addVertex until that vertex is handed on; the p fields hold its
     * values meanwhile.
     */
    private boolean pending;
    private float px;
    private float py;
    private float pz;
    private float pu;
    private float pv;
    private float pnx;
    private float pny;
    private float pnz;
    private int pColor;
    private int pOverlay;
    private int pLight;

    protected abstract void vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float normalX, float normalY, float normalZ);

    /** Hands on the vertex still being built, if any. */
    void flush() {
        if (!pending) {
            return;
        }

        pending = false;
        vertex(px, py, pz, pColor, pu, pv, pOverlay, pLight, pnx, pny, pnz);
    }

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float normalX,
            float normalY, float normalZ) {
        flush();
        vertex(x, y, z, color, u, v, overlay, light, normalX, normalY, normalZ);
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        flush();

        pending = true;
        px = x;
        py = y;
        pz = z;
        // Defaults for any setter the caller skips: opaque white, zero UV, overlay and light, and
        // an up normal of (0, 1, 0).
        pColor = 0xFFFFFFFF;
        pv = 0;
        pu = 0;

        pLight = 0;
        pOverlay = 0;
        pnz = 0;
        pnx = 0;

        pny = 1;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        pColor = FastColor.ARGB32.color(alpha, red, green, blue);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        pu = u;
        pv = v;
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        // Packs u into the low 16 bits and v into the high bits; for example, u = 10 and v = 15
        // gives 0x000F000A.
        pOverlay = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        pLight = u & 0xFFFF | v << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        pnx = x;
        pny = y;
        pnz = z;
        return this;
    }
}
