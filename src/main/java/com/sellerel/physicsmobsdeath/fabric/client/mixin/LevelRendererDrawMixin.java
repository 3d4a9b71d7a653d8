/*
 * Injects two draw calls into the level render, each placed after a vanilla step has finished and
 * each given the main render target, so the mod's corpse and soul passes draw into the same
 * framebuffer as the world.
 */
package com.sellerel.physicsmobsdeath.fabric.client.mixin;

import com.sellerel.physicsmobsdeath.fabric.client.FabricClientRenderBridge;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws corpses right after the entities, and souls at the late stage after clouds and weather.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererDrawMixin {
	@Shadow
	@Final
	private Minecraft minecraft;

	/**
	 * Shift AFTER places the call once renderEntities has returned, not before it, so the corpse
	 * pass follows the entity pass.
	 */
	@Inject(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;renderEntities("
				+ "Lnet/minecraft/client/renderer/MultiBufferSource$BufferSource;)V",
			shift = At.Shift.AFTER
		)
	)
	private void physicsMobsDeath$drawBodies(Camera camera, float partialTick, CallbackInfo callback) {
		FabricClientRenderBridge.drawBodies(minecraft, minecraft.getMainRenderTarget());
	}

	/**
	 * Also shifted past its target, here renderWeather, so the soul pass follows every earlier
	 * stage in this method.
	 */
	@Inject(
		method = "renderLevel",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/LevelRenderer;renderWeather()V",
			shift = At.Shift.AFTER
		)
	)
	private void physicsMobsDeath$drawSouls(Camera camera, float partialTick, CallbackInfo callback) {
		FabricClientRenderBridge.drawSouls(minecraft, minecraft.getMainRenderTarget());
	}
}
