/*
 * Drives a client for tests: start writes the settings file when one is given and then boots the
 * client; frame sleeps, advances the client by a fixed 1/60 s and collects the render tallies; the
 * static helpers read the runtime's orchestrator and its visible corpses.
 */
package com.sellerel.physicsmobsdeath;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.SampleScene;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Starts the stand-in client on a game directory (with the given settings written first), plays
 * frames at about 60 a second of real time, and stops the client when closed.
 */
public final class GameSession implements AutoCloseable {
    public final Minecraft minecraft;

    private GameSession(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public static GameSession start(Path gameDirectory, String settingsJson) throws Exception {
        // A null settingsJson writes nothing, leaving the runtime to write its defaults, as
        // ClientStartTest checks.
        if (settingsJson != null) {
            Files.createDirectories(gameDirectory.resolve("config"));
            Files.writeString(gameDirectory.resolve("config/physics-mobs-death.json"), settingsJson);
        }
        return new GameSession(new Minecraft(gameDirectory));
    }

    public SampleScene scene(int mobs, boolean water) {
        return SampleScene.create(minecraft, mobs, water);
    }

    /** Plays one frame and returns what was drawn in it. */
    public Map<RenderType, MultiBufferSource.Tally> frame() throws InterruptedException {
        // The real sleep keeps wall-clock time moving along with the frames, for code that
        // measures it.
        Thread.sleep(16);
        // The step handed in is always 1/60 s, however long the sleep actually took.
        minecraft.runFrame(1.0 / 60.0);
        // The tallies are keyed by render type, so a test can count layers and quads.
        return minecraft.renderBuffers().bufferSource().takeDrawn();
    }

    public void frames(int count) throws InterruptedException {
        for (int index = 0; index < count; index++) {
            frame();
        }
    }

    /** Plays frames until the condition holds, at most the given number; returns whether it held. */
    public boolean framesUntil(BooleanSupplier condition, int maximum) throws InterruptedException {
        // The condition is checked before each frame, so one that already holds plays no frame.
        for (int index = 0; index < maximum && !condition.getAsBoolean(); index++) {
            frame();
        }
        // Checked once more, so a condition met by the last allowed frame still counts.
        return condition.getAsBoolean();
    }

    public static CorpseMotionOrchestrator orchestrator() {
        return DeathPhysicsClientRuntime.orchestrator();
    }

    public static List<SimulatedCorpse> corpses() {
        List<SimulatedCorpse> corpses = new ArrayList<>();
        orchestrator().visibleCorpses().forEach(corpses::add);
        return corpses;
    }

    @Override
    public void close() {
        minecraft.stop();
    }
}
