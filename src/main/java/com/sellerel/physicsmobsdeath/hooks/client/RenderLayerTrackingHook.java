/*
 * At the end of each BufferSource.getBuffer call, hands the requested render type and the vertex
 * consumer returned for it to the corpse orchestrator. Nothing is reported while no orchestrator
 * exists.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
abstract class RenderLayerTrackingHook {
	/**
	 * Injecting at RETURN rather than HEAD is what makes the vertex consumer available, since it
	 * only exists once getBuffer has produced it.
	 */
	@Inject(method = "getBuffer", at = @At("RETURN"))
	private void physicsMobsDeath$rememberRenderLayer(RenderType renderType, CallbackInfoReturnable<VertexConsumer> returnable) {
		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		if (orchestrator != null) {
			orchestrator.noteRenderTarget(renderType, returnable.getReturnValue());
		}
	}
}
