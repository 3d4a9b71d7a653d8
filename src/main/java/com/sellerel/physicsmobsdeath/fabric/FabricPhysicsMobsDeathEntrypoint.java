/*
 * Fabric common entrypoint that does no setup of its own beyond logging that initialization ran.
 */
package com.sellerel.physicsmobsdeath.fabric;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;

import net.fabricmc.api.ModInitializer;

/** Fabric common initializer. */
public final class FabricPhysicsMobsDeathEntrypoint implements ModInitializer {
    @Override
    public void onInitialize() {
        PhysicsMobsDeathCore.LOGGER.info("Physics Mobs Death common services initialized on Fabric");
    }
}
