/*
 * Reports the client level and block position to the corpse orchestrator after each setBlock that
 * changed a block, so world collision for that spot can be invalidated. The hook reads setBlock's
 * boolean result at its return.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
abstract class WorldMutationHook {
	@Inject(method = "setBlock", at = @At("RETURN"))
	private void physicsMobsDeath$invalidateWorldCollision(
		BlockPos position,
		BlockState newState,
		int updateFlags,
		int maximumUpdateDepth,
		CallbackInfoReturnable<Boolean> returnable
	) {
		// A false result means the block was not set, so there is nothing to invalidate and the
		// orchestrator is not contacted.
		if (!returnable.getReturnValue()) {
			return;
		}

		CorpseMotionOrchestrator orchestrator = DeathPhysicsClientRuntime.orchestrator();
		if (orchestrator != null) {
			orchestrator.invalidateWorldCollision((ClientLevel)(Object)this, position);
		}
	}
}
