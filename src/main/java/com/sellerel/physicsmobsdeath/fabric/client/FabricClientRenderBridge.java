/*
 * Stores the frame, body and soul handlers in static slots and runs them when its public hooks are
 * called. Both draw hooks point the render system's output color and depth overrides at the given
 * main target while the handler runs, then restore the earlier overrides. The body pass ends with
 * a flush of every buffered layer; the soul pass does not. clear empties all three slots, after
 * which every hook does nothing.
 */
package com.sellerel.physicsmobsdeath.fabric.client;

import com.sellerel.physicsmobsdeath.platform.ClientLoaderAdapter;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Holds the client hooks used on Fabric for per-frame updates and world rendering.
 *
 * <p>Body and soul drawing are supplied as separate handlers so each can be drawn at its own
 * stage of the frame.</p>
 */
public final class FabricClientRenderBridge {
    /**
     * Null until registered and again after clear; every hook treats null as nothing to do.
     */
    private static Consumer<Minecraft> frameHandler;
    private static ClientLoaderAdapter.WorldRenderHandler bodyRenderHandler;
    private static ClientLoaderAdapter.WorldRenderHandler soulRenderHandler;

    private FabricClientRenderBridge() {
    }

    /**
     * Setters reject null, so only clear can empty a slot.
     */
    static void setFrameHandler(Consumer<Minecraft> handler) {
        frameHandler = Objects.requireNonNull(handler, "handler");
    }

    static void setBodyRenderHandler(ClientLoaderAdapter.WorldRenderHandler handler) {
        bodyRenderHandler = Objects.requireNonNull(handler, "handler");
    }

    static void setSoulRenderHandler(ClientLoaderAdapter.WorldRenderHandler handler) {
        soulRenderHandler = Objects.requireNonNull(handler, "handler");
    }

    /** Runs the registered frame handler, if any. */
    public static void beginFrame(Minecraft minecraft) {
        // The slot is read once, so the null check and the call see the same handler.
        Consumer<Minecraft> handler = frameHandler;
        if (handler != null) {
            handler.accept(minecraft);
        }
    }

    /** Draws corpses into the main target and flushes all buffered layers. */
    public static void drawBodies(Minecraft minecraft, RenderTarget mainTarget) {
        drawWorldLayer(minecraft, mainTarget, bodyRenderHandler, true);
    }

    /** Draws souls into the main target. */
    public static void drawSouls(Minecraft minecraft, RenderTarget mainTarget) {
        drawWorldLayer(minecraft, mainTarget, soulRenderHandler, false);
    }

    static void clear() {
        frameHandler = null;
        bodyRenderHandler = null;
        soulRenderHandler = null;
    }

    private static void drawWorldLayer(
        Minecraft minecraft,
        RenderTarget mainTarget,
        ClientLoaderAdapter.WorldRenderHandler handler,
        boolean forceEndBatch
    ) {
        ClientLevel level = minecraft.level;
        if (handler == null || level == null || mainTarget == null) {
            return;
        }

        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        Vec3 cameraPosition = minecraft.gameRenderer.getMainCamera().position();
        // The earlier overrides are saved so the finally can restore them, including when the
        // handler throws.
        GpuTextureView previousColor = RenderSystem.outputColorTextureOverride;
        GpuTextureView previousDepth = RenderSystem.outputDepthTextureOverride;
        RenderSystem.outputColorTextureOverride = mainTarget.getColorTextureView();
        RenderSystem.outputDepthTextureOverride = mainTarget.getDepthTextureView();
        try {
            handler.render(level, cameraPosition, buffers);
            // Only the body pass sets this, and it ends every pending batch of the shared buffer
            // source, not just the corpse layers.
            if (forceEndBatch) {
                buffers.endBatch();
            }
        } finally {
            RenderSystem.outputColorTextureOverride = previousColor;
            RenderSystem.outputDepthTextureOverride = previousDepth;
        }
    }
}
