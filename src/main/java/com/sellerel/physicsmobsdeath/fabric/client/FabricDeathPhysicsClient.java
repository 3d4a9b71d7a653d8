package com.sellerel.physicsmobsdeath.fabric.client;

import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;

import net.fabricmc.api.ClientModInitializer;

/** Fabric client entrypoint; installs the shared client runtime. */
public final class FabricDeathPhysicsClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The shared runtime reaches every loader hook through this adapter.
        DeathPhysicsClientRuntime.install(new FabricClientLoaderAdapter());
    }
}
