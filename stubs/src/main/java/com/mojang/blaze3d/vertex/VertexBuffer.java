/* Stand-in for Minecraft's VertexBuffer: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;

/**
 * A GPU vertex buffer without the GPU: it keeps what was uploaded and counts the draws and the
 * vertices drawn, so a host can see that something was drawn.
 */
public class VertexBuffer implements AutoCloseable {
    private static VertexBuffer bound;
    private static long drawCalls;
    private static long drawnVertices;

    private BufferBuilder.RenderedBuffer uploaded;
    private boolean closed;

    public VertexBuffer(Usage usage) {
    }

    public void m_85921_() {
        bound = this;
    }

    public static void m_85931_() {
        bound = null;
    }

    public void m_231221_(BufferBuilder.RenderedBuffer buffer) {
        if (closed) {
            throw new IllegalStateException("Uploading to a closed vertex buffer");
        }
        if (bound != this) {
            throw new IllegalStateException("Uploading to an unbound vertex buffer");
        }
        uploaded = buffer;
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (closed || uploaded == null) {
            return;
        }
        drawCalls++;
        drawnVertices += uploaded.vertexCount();
    }

    @Override
    public void close() {
        closed = true;
        uploaded = null;
        if (bound == this) {
            bound = null;
        }
    }

    /** Host hook: draws made through any vertex buffer so far. */
    public static long drawCalls() {
        return drawCalls;
    }

    /** Host hook: vertices drawn through any vertex buffer so far. */
    public static long drawnVertices() {
        return drawnVertices;
    }

    public enum Usage {
        STATIC, DYNAMIC
    }
}
