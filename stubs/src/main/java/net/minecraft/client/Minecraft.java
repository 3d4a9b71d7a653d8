// Stand-in for the Minecraft client: starting it runs the mod loader's entrypoints; each frame
// ticks the level at 20 ticks a second and renders; stopping fires Fabric's CLIENT_STOPPING.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;

public class Minecraft {
    private static final double TICK_SECONDS = 0.05;
    private static Minecraft instance;

    public ClientLevel level;
    public final GameRenderer gameRenderer;
    public final LevelRenderer levelRenderer;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget("main");
    private double tickClock;
    private boolean running = true;

    public Minecraft(Path gameDirectory) {
        instance = this;
        this.gameRenderer = new GameRenderer(this);
        this.levelRenderer = new LevelRenderer(this);
        // Takes only a game directory, where the game's constructor takes a full launch
        // configuration.
        FabricLoaderImpl.INSTANCE.setGameDir(gameDirectory);
        FabricLoaderImpl.INSTANCE.invokeEntrypoints();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    /** Advances the game clock by one frame's time, ticking as often as it is due, then renders. */
    public void runFrame(double frameSeconds) {
        tickClock += frameSeconds;
        while (tickClock >= TICK_SECONDS) {
            tickClock -= TICK_SECONDS;
            if (level != null) {
                level.tickEntities();
            }
        }
        gameRenderer.render((float) (tickClock / TICK_SECONDS));
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(this);
        if (instance == this) {
            instance = null;
        }
    }
}
