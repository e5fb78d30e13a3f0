/*
 * A VertexConsumer that ignores everything written to it: each per-element call returns itself so
 * chained calls keep working, and the end and default-colour methods do nothing. Geometry sent
 * here produces no output.
 */
package com.brarira.cruor.client.body;

import com.mojang.blaze3d.vertex.VertexConsumer;

final class Discard implements VertexConsumer {

    /**
     * It keeps no state, so one shared instance serves every caller.
     */
    static final Discard INSTANCE = new Discard();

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
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }
}
