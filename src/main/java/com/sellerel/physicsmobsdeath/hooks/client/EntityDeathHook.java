/*
 * Queues a death snapshot of a living entity with the corpse orchestrator from two entry points:
 * the start of die and the start of tickDeath. Both do nothing while the runtime has no
 * orchestrator.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class EntityDeathHook {
	@Inject(method = "die", at = @At("HEAD"))
	private void physicsMobsDeath$onDeath(DamageSource damageSource, CallbackInfo callbackInfo) {
		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		if (orchestrator != null) {
			orchestrator.queueDeathSnapshot((LivingEntity)(Object)this);
		}
	}

	/**
	 * This runs on every tickDeath call, not only the first, so queueDeathSnapshot gets repeated
	 * calls for the same entity across death ticks.
	 */
	@Inject(method = "tickDeath", at = @At("HEAD"))
	private void physicsMobsDeath$captureDeathFallback(CallbackInfo callbackInfo) {
		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		if (orchestrator != null) {
			orchestrator.queueDeathSnapshot((LivingEntity)(Object)this);
		}
	}
}
