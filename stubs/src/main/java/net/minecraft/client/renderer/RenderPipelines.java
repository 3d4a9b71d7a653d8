// Stand-in for Minecraft's RenderPipelines: the registry of pipelines and the entity snippet.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

public final class RenderPipelines {
    private static final List<RenderPipeline> REGISTERED = new ArrayList<>();

    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET =
        new RenderPipeline.Snippet("entity_emissive", List.of("Sampler0", "Sampler2"));
    public static final RenderPipeline ENTITY_CUTOUT_NO_CULL = register(RenderPipeline.builder(ENTITY_EMISSIVE_SNIPPET)
        .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout_no_cull"))
        .withCull(false)
        .build());

    private RenderPipelines() {
    }

    public static synchronized RenderPipeline register(RenderPipeline pipeline) {
        REGISTERED.add(pipeline);
        return pipeline;
    }
}
