// Stand-in for Minecraft's RenderPipeline: the settings a draw is made with, kept as plain values
// (no shaders are compiled here).
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public record RenderPipeline(
    Identifier location,
    Map<String, Float> shaderDefines,
    List<String> samplers,
    ColorTargetState colorTargetState,
    boolean cull,
    DepthStencilState depthStencilState
) {
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            // Only the snippets' samplers are taken over; the game's builder also takes their
            // shaders, uniforms, defines and states.
            builder.samplers.addAll(snippet.samplers());
        }
        return builder;
    }

    /** Settings shared by several pipelines. */
    public record Snippet(String name, List<String> samplers) {
    }

    public static final class Builder {
        private Identifier location;
        private final Map<String, Float> shaderDefines = new LinkedHashMap<>();
        private final List<String> samplers = new ArrayList<>();
        private ColorTargetState colorTargetState;
        private boolean cull = true;
        private DepthStencilState depthStencilState;

        private Builder() {
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            // No field is required here, so a missing location still builds, where the game's
            // build() rejects an incomplete pipeline.
            return new RenderPipeline(location, Map.copyOf(shaderDefines), List.copyOf(samplers),
                colorTargetState, cull, depthStencilState);
        }
    }
}
