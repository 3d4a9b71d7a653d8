/*
 * Checks how the client runtime starts and stops: default settings written on first start, each
 * handler registered once through the loader adapter, a second install ignored until shutdown, and
 * a disabled setting that registers nothing. RecordingAdapter keeps registrations in memory so the
 * tests can count them and run shutdown themselves.
 */
package com.sellerel.physicsmobsdeath.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sellerel.physicsmobsdeath.GameSession;
import com.sellerel.physicsmobsdeath.platform.ClientLoaderAdapter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientStartTest {
    /** Records what the runtime registers, as a loader would hold it. */
    static final class RecordingAdapter implements ClientLoaderAdapter {
        /**
         * Returned as the configuration directory, so the settings file is read and written
         * directly in it.
         */
        final Path directory;
        /**
         * Frame, world and late-world handlers all go in one list, so its size counts
         * registrations of every kind.
         */
        final List<Object> handlers = new ArrayList<>();
        /**
         * Holds only the latest shutdown handler; null means none was registered.
         */
        Runnable shutdown;

        RecordingAdapter(Path directory) {
            this.directory = directory;
        }

        @Override
        public String loaderId() {
            return "test";
        }

        @Override
        public Path configurationDirectory() {
            return directory;
        }

        @Override
        public void registerFrameHandler(Consumer<Minecraft> frameHandler) {
            handlers.add(frameHandler);
        }

        @Override
        public void registerWorldRenderHandler(WorldRenderHandler handler) {
            handlers.add(handler);
        }

        @Override
        public void registerLateWorldRenderHandler(WorldRenderHandler handler) {
            handlers.add(handler);
        }

        @Override
        public void registerShutdownHandler(Runnable handler) {
            shutdown = handler;
        }
    }

    @Test
    void startingTheClientWritesDefaultSettingsAndStoppingItReleasesTheRuntime(@TempDir Path directory) throws Exception {
        try (GameSession game = GameSession.start(directory, null)) {
            JsonObject stored = JsonParser.parseString(
                    Files.readString(directory.resolve("config/physics-mobs-death.json"))).getAsJsonObject();
            // No settings were passed to start, so these are the defaults the runtime wrote
            // itself.
            assertEquals(16, stored.get("maximumCorpses").getAsInt());
            assertEquals(5.0, stored.get("effectStartDelaySeconds").getAsDouble());
            assertNotNull(DeathPhysicsClientRuntime.orchestrator());
        }
        // Leaving the try block closes the session, which stops the client and clears the
        // orchestrator.
        assertNull(DeathPhysicsClientRuntime.orchestrator());
    }

    @Test
    void eachHandlerIsRegisteredOnceAndASecondInstallIsIgnoredUntilShutdown(@TempDir Path directory) {
        RecordingAdapter first = new RecordingAdapter(directory);
        RecordingAdapter second = new RecordingAdapter(directory);

        DeathPhysicsClientRuntime.install(first);
        CorpseMotionOrchestrator installed = DeathPhysicsClientRuntime.orchestrator();
        DeathPhysicsClientRuntime.install(second);

        // Three: one each for frame, world render and late world render.
        assertEquals(3, first.handlers.size());
        assertNotNull(first.shutdown);
        assertSame(installed, DeathPhysicsClientRuntime.orchestrator());
        // The ignored install registered nothing on the second adapter.
        assertEquals(List.of(), second.handlers);
        first.shutdown.run();
        assertNull(DeathPhysicsClientRuntime.orchestrator());
        // After shutdown the same adapter installs normally, so shutdown is what lets a later
        // install through.
        DeathPhysicsClientRuntime.install(second);
        assertEquals(3, second.handlers.size());
        second.shutdown.run();
    }

    @Test
    void aDisabledSettingRegistersNoHandler(@TempDir Path directory) throws Exception {
        // Written straight into the adapter's directory, not under config, because the adapter
        // returns this directory itself.
        Files.writeString(directory.resolve("physics-mobs-death.json"), "{\"enabled\": false}");
        RecordingAdapter adapter = new RecordingAdapter(directory);

        DeathPhysicsClientRuntime.install(adapter);

        assertEquals(List.of(), adapter.handlers);
        assertNull(adapter.shutdown);
        assertNull(DeathPhysicsClientRuntime.orchestrator());
        // The stored file must not have been rewritten with enabled set to true.
        assertFalse(Files.readString(directory.resolve("physics-mobs-death.json")).contains("\"enabled\": true"));
        // A disabled runtime still counts as installed; only a shutdown lets a later start install.
        DeathPhysicsClientRuntime.shutdown();
    }
}
