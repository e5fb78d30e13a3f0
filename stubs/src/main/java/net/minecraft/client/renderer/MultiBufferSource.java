/* Stand-in for Minecraft's MultiBufferSource: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /**
     * Host hook: a source that records, one buffer per render type, what is drawn until
     * {@link #m_109911_ the batch ends}, and counts the vertices drawn into each type.
     */
    final class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> {
                BufferBuilder builder = new BufferBuilder(256);
                builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85812_);
                return builder;
            });
        }

        /** Ends every open buffer and adds its vertices to the counts. */
        public void m_109911_() {
            for (Map.Entry<RenderType, BufferBuilder> entry : open.entrySet()) {
                BufferBuilder.RenderedBuffer rendered = entry.getValue().m_231168_();
                int vertices = rendered == null ? 0 : rendered.vertexCount();
                entry.getKey().m_110185_();
                entry.getKey().m_110188_();
                drawn.merge(entry.getKey(), vertices, Integer::sum);
            }
            open.clear();
        }

        /** Vertices drawn per render type so far. */
        public Map<RenderType, Integer> drawn() {
            return new LinkedHashMap<>(drawn);
        }
    }
}
