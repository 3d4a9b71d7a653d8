/*
 * Stores the source entity on each living render state during extraction, through the attachment
 * interface the state carries. Later stages that only receive the state, such as the capture mixin
 * on submit, can then look the entity up.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.compat.LivingRenderStateAttachment;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injected at HEAD, so the link is set before the renderer fills the state in.
 */
@Mixin(LivingEntityRenderer.class)
abstract class RenderStateSourceHook {
	/**
	 * Links each extracted render state to its entity, so the submit hook can find the entity
	 * again.
	 */
	@Inject(
		method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;"
			+ "Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
		at = @At("HEAD")
	)
	private void physicsMobsDeath$attachSourceEntity(
		LivingEntity entity,
		LivingEntityRenderState state,
		float partialTick,
		CallbackInfo callbackInfo
	) {
		((LivingRenderStateAttachment) state).physicsMobsDeath$setSourceEntity(entity);
	}
}
