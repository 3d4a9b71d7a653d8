/*
 * Hooks the start of each frame render and hands the game instance to the shared render bridge,
 * which is the per-frame entry point for the mod's client work.
 */
package com.sellerel.physicsmobsdeath.fabric.client.mixin;

import com.sellerel.physicsmobsdeath.fabric.client.FabricClientRenderBridge;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class GameRendererFrameMixin {
	/**
	 * Shadowed, so the bridge gets the same instance the renderer holds.
	 */
	@Shadow
	@Final
	private Minecraft minecraft;

	/**
	 * Runs once per frame, before anything is drawn and also when no level is loaded, so the
	 * runtime sees a world being left.
	 */
	@Inject(method = "render(F)V", at = @At("HEAD"))
	private void physicsMobsDeath$beginFrame(float partialTick, CallbackInfo callback) {
		FabricClientRenderBridge.beginFrame(minecraft);
	}
}
