/*
 * Implements the shared ClientLoaderAdapter for Fabric. It reports a fixed loader id, returns
 * Fabric's config directory, and forwards the frame handler and both world render handlers to the
 * matching static slots in FabricClientRenderBridge.
 */
package com.sellerel.physicsmobsdeath.fabric.client;

import com.sellerel.physicsmobsdeath.platform.ClientLoaderAdapter;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/** Thin Fabric Loader/lifecycle adapter for the shared client runtime. */
final class FabricClientLoaderAdapter implements ClientLoaderAdapter {
    @Override
    public String loaderId() {
        return "fabric-26.1.1";
    }

    @Override
    public Path configurationDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public void registerFrameHandler(Consumer<Minecraft> handler) {
        FabricClientRenderBridge.setFrameHandler(handler);
    }

    @Override
    public void registerWorldRenderHandler(ClientLoaderAdapter.WorldRenderHandler handler) {
        // The world render handler fills the body slot, and the late one fills the soul slot.
        FabricClientRenderBridge.setBodyRenderHandler(handler);
    }

    @Override
    public void registerLateWorldRenderHandler(ClientLoaderAdapter.WorldRenderHandler handler) {
        FabricClientRenderBridge.setSoulRenderHandler(handler);
    }

    @Override
    public void registerShutdownHandler(Runnable handler) {
        // The finally clears the bridge's handlers even when the shutdown handler throws, so the
        // bridge calls none of them after the client stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            try {
                handler.run();
            } finally {
                FabricClientRenderBridge.clear();
            }
        });
    }
}
