/*
 * Wraps each living-entity submission in an enter and leave pair on the capture bridge, giving it
 * the entity, its model, its base render type, its texture and the camera position. The entity
 * comes from the render state, where the render-state hook stored it during extraction. Before
 * entering, it asks the corpse orchestrator whether that entity's death visual is already owned;
 * if it is, the whole submission is cancelled, which is how a simulated corpse takes the place of
 * the vanilla body.
 */
package com.sellerel.physicsmobsdeath.fabric.client.mixin;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;
import com.sellerel.physicsmobsdeath.client.compat.LivingRenderStateAttachment;
import com.sellerel.physicsmobsdeath.fabric.client.SubmittedModelCaptureBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens a capture scope around each living entity's submission, and hides the vanilla body of an
 * entity whose corpse is already simulated.
 */
@Mixin(LivingEntityRenderer.class)
abstract class LivingEntityRendererCaptureMixin {
	private static final String SUBMIT = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;"
		+ "Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollection;"
		+ "Lnet/minecraft/client/renderer/state/CameraRenderState;)V";

	/**
	 * The shadowed field and methods read the renderer's own model, texture and render type.
	 */
	@Shadow
	protected EntityModel<?> model;

	@Shadow
	public abstract Identifier getTextureLocation(LivingEntityRenderState state);

	@Shadow
	protected abstract RenderType getRenderType(
		LivingEntityRenderState state,
		boolean bodyVisible,
		boolean translucent,
		boolean glowing
	);

	/**
	 * The render type is asked for with the same arguments as the body's own submission, so the
	 * snapshot's base layer is the very instance the body is drawn with. A cancelled submission
	 * never reaches RETURN, so enter and leave stay paired.
	 */
	@Inject(method = SUBMIT, at = @At("HEAD"), cancellable = true)
	private void physicsMobsDeath$enterCapture(
		LivingEntityRenderState state,
		PoseStack poseStack,
		SubmitNodeCollection collector,
		CameraRenderState camera,
		CallbackInfo callback
	) {
		LivingEntity entity = ((LivingRenderStateAttachment) state).physicsMobsDeath$getSourceEntity();
		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		// A null entity or a missing orchestrator, as when the runtime has been shut down or
		// disabled, lets the submission go ahead and be captured as usual.
		if (entity != null && orchestrator != null && orchestrator.ownsDeathVisual(entity)) {
			callback.cancel();
			return;
		}
		// Passes bodyVisible as the inverse of isInvisible, with translucent and glowing false; if
		// the body's own submission changes these arguments, these must change with it or the
		// snapshot layer is no longer the same instance.
		SubmittedModelCaptureBridge.enter(
			entity,
			model,
			getRenderType(state, !state.isInvisible, false, false),
			getTextureLocation(state),
			camera.pos
		);
	}

	@Inject(method = SUBMIT, at = @At("RETURN"))
	private void physicsMobsDeath$leaveCapture(
		LivingEntityRenderState state,
		PoseStack poseStack,
		SubmitNodeCollection collector,
		CameraRenderState camera,
		CallbackInfo callback
	) {
		SubmittedModelCaptureBridge.leave(((LivingRenderStateAttachment) state).physicsMobsDeath$getSourceEntity());
	}
}
