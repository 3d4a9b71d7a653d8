// Stand-in for Minecraft's RenderSetup: a pipeline with its bound textures and options.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record RenderSetup(
    RenderPipeline pipeline,
    Map<String, Identifier> textures,
    boolean useOverlay,
    OutputTarget outputTarget,
    int bufferSize
) {
    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useOverlay;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
        private int bufferSize = 1536;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public Builder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public Builder useOverlay() {
            useOverlay = true;
            return this;
        }

        public Builder setOutputTarget(OutputTarget target) {
            outputTarget = target;
            return this;
        }

        public Builder bufferSize(int size) {
            bufferSize = size;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), useOverlay, outputTarget, bufferSize);
        }
    }
}
