/*
 * Reports every model-part render to the corpse orchestrator, with the part, the pose stack, the
 * vertex consumer and the colour, so the orchestrator can see each part and the pose it is drawn
 * under.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ModelPart.class)
abstract class ModelPartRenderHook {
	/**
	 * Runs before the part applies its own transform, so the pose handed on is the parent's. Every
	 * child render passes through here too, which makes this a hot path.
	 */
	@Inject(
		method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V",
		at = @At("HEAD")
	)
	private void physicsMobsDeath$recordPart(
		PoseStack poseStack,
		VertexConsumer consumer,
		int light,
		int overlay,
		int color,
		CallbackInfo callbackInfo
	) {
		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		// With no orchestrator the hook does nothing and the part renders as usual; it never
		// cancels the render.
		if (orchestrator != null) {
			// The cast through Object lets the mixin refer to itself as the ModelPart it is merged
			// into.
			orchestrator.recordModelPart((ModelPart)(Object)this, poseStack, consumer, color);
		}
	}
}
