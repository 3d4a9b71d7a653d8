// Stand-in for Minecraft's RenderPipelines: pipeline registration and the entity snippet.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET =
        new RenderPipeline.Snippet("entity_emissive", List.of("Sampler0", "Sampler2"));
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = register(RenderPipeline.builder(ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_no_cull"))
        .withCull(false)
        .build());

    private RenderPipelines() {
    }

    /** No shaders are compiled here, so registering only hands the pipeline back. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        return pipeline;
    }
}
