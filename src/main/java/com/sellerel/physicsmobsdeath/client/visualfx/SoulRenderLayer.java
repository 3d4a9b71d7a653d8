/*
 * Builds and caches render types for souls. One shared pipeline, registered when the class loads,
 * blends translucently, draws both faces, and neither tests nor writes depth. throughClouds binds
 * a given texture to that pipeline and creates at most one render type per texture.
 */
package com.sellerel.physicsmobsdeath.client.visualfx;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Translucent soul layer that skips depth testing so it shows through clouds. */
final class SoulRenderLayer {
    /**
     * Keyed by texture; computeIfAbsent on the concurrent map means repeated calls for a texture
     * return the same render type.
     */
    private static final Map<Identifier, RenderType> CACHE = new ConcurrentHashMap<>();
    /**
     * ALWAYS_PASS with depth writes off means souls draw over anything already in the depth buffer
     * and hide nothing drawn later. Culling is off, so back faces of the cuboids show as well.
     */
    private static final RenderPipeline SOUL_THROUGH_CLOUDS_PIPELINE = RenderPipelines.register(
        RenderPipeline.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(PhysicsMobsDeathCore.MOD_ID, "pipeline/soul_through_clouds"))
            .withShaderDefine("ALPHA_CUTOUT", 0.1F)
            .withSampler("Sampler1")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .build()
    );

    private SoulRenderLayer() {
    }

    static RenderType throughClouds(Identifier texture) {
        return CACHE.computeIfAbsent(texture, SoulRenderLayer::create);
    }

    private static RenderType create(Identifier texture) {
        RenderSetup setup = RenderSetup.builder(SOUL_THROUGH_CLOUDS_PIPELINE)
            .withTexture("Sampler0", texture)
            .useOverlay()
            .setOutputTarget(OutputTarget.MAIN_TARGET)
            .bufferSize(1536)
            .createRenderSetup();
        // Every texture's render type shares this name; they differ only in the bound texture.
        return RenderType.create("physics_mobs_death_soul_through_clouds", setup);
    }
}
