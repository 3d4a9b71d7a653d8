// Stand-in for Minecraft's MultiBufferSource. BufferSource records the vertices each render type
// receives and tallies them when the batch ends (no GPU draw happens).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** What one render type drew: quads and the height range of their vertices. */
    record Tally(int quads, float minY, float maxY) {
        Tally plus(Tally other) {
            return new Tally(quads + other.quads, Math.min(minY, other.minY), Math.max(maxY, other.maxY));
        }
    }

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, Recorder> pending = new LinkedHashMap<>();
        private final Map<RenderType, Tally> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return pending.computeIfAbsent(renderType, type -> new Recorder());
        }

        public void endBatch() {
            for (RenderType renderType : List.copyOf(pending.keySet())) {
                endBatch(renderType);
            }
        }

        public void endBatch(RenderType renderType) {
            Recorder recorder = pending.remove(renderType);
            if (recorder != null && recorder.vertices > 0) {
                drawn.merge(renderType, new Tally(recorder.vertices / 4, recorder.minY, recorder.maxY), Tally::plus);
            }
        }

        /** Everything drawn since the last call, by render type; the record is then cleared. */
        public Map<RenderType, Tally> takeDrawn() {
            Map<RenderType, Tally> result = new LinkedHashMap<>(drawn);
            drawn.clear();
            return result;
        }
    }

    /**
     * Unlike the BufferBuilder that Minecraft's BufferSource hands out, this consumer keeps only
     * the vertex count and the lowest and highest y, so colour, UV, light, normal and line width
     * are dropped.
     */
    final class Recorder implements VertexConsumer {
        private int vertices;
        private float minY = Float.POSITIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
