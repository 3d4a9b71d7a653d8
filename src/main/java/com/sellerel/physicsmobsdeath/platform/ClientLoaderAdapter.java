/*
 * Loader-neutral contract through which client code gets its loader id and configuration directory
 * and registers per-frame, world-render, late world-render and shutdown callbacks. Render handlers
 * get the level, camera position and buffer source for the pass.
 */
package com.sellerel.physicsmobsdeath.platform;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

public interface ClientLoaderAdapter {
	String loaderId();

	Path configurationDirectory();

	void registerFrameHandler(Consumer<Minecraft> frameHandler);

	void registerWorldRenderHandler(WorldRenderHandler handler);

	void registerLateWorldRenderHandler(WorldRenderHandler handler);

	void registerShutdownHandler(Runnable handler);

	@FunctionalInterface
	interface WorldRenderHandler {
		void render(ClientLevel level, Vec3 cameraPos, MultiBufferSource bufferSource);
	}
}
