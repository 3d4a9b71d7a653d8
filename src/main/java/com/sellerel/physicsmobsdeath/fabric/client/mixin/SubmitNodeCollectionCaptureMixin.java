/*
 * Runs at the start of both submission methods of SubmitNodeCollection, so each whole-model and
 * single-part submission is also handed to SubmittedModelCaptureBridge before the game queues it.
 * Neither injection cancels, so the original submission always goes ahead unchanged. Only pose,
 * layer, light, overlay, color and sprite are forwarded, plus the model and state for whole
 * models.
 */
package com.sellerel.physicsmobsdeath.fabric.client.mixin;

import com.sellerel.physicsmobsdeath.fabric.client.SubmittedModelCaptureBridge;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SubmitNodeCollection.class)
abstract class SubmitNodeCollectionCaptureMixin {
	@Inject(method = "submitModel", at = @At("HEAD"))
	private <S> void physicsMobsDeath$captureModel(
		Model<? super S> model,
		S state,
		PoseStack matrices,
		RenderType layer,
		int light,
		int overlay,
		int color,
		TextureAtlasSprite sprite,
		int outlineColor,
		ModelFeatureRenderer.CrumblingOverlay crumbling,
		CallbackInfo callback
	) {
		// The pose stack is passed as it stands on entry, before the target method has touched it.
		SubmittedModelCaptureBridge.captureModel(
			model,
			state,
			matrices,
			layer,
			light,
			overlay,
			color,
			sprite
		);
	}

	/**
	 * Handler parameters must match the target signature in order, which is why color follows
	 * crumbling here but precedes sprite in submitModel. The two boolean flags, outline color and
	 * crumbling overlay are accepted only to satisfy that signature and are not forwarded.
	 */
	@Inject(method = "submitModelPart", at = @At("HEAD"))
	private void physicsMobsDeath$captureModelPart(
		ModelPart modelPart,
		PoseStack matrices,
		RenderType layer,
		int light,
		int overlay,
		TextureAtlasSprite sprite,
		boolean renderA,
		boolean renderB,
		int outlineColor,
		ModelFeatureRenderer.CrumblingOverlay crumbling,
		int color,
		CallbackInfo callback
	) {
		SubmittedModelCaptureBridge.captureModelPart(
			modelPart,
			matrices,
			layer,
			light,
			overlay,
			sprite,
			color
		);
	}
}
