/*
 * Adds a field to every LivingEntityRenderState for the living entity it came from, read and
 * written through the LivingRenderStateAttachment methods. The getter returns null until some
 * caller stores an entity.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.compat.LivingRenderStateAttachment;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
abstract class LivingRenderStateHook implements LivingRenderStateAttachment {
	@Unique
	private LivingEntity physicsMobsDeath$sourceEntity;

	@Override
	public LivingEntity physicsMobsDeath$getSourceEntity() {
		return physicsMobsDeath$sourceEntity;
	}

	@Override
	public void physicsMobsDeath$setSourceEntity(LivingEntity livingEntity) {
		physicsMobsDeath$sourceEntity = livingEntity;
	}
}
