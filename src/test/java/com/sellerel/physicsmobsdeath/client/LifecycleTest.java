/*
 * Follows a corpse through its life: no particles before the effect delay, then flame, ash and
 * soul-fire particles before release; eviction of the oldest corpse past the configured maximum;
 * dropping a capture that is never rendered in time; and the runtime switching itself off when a
 * frame handler throws.
 */
package com.sellerel.physicsmobsdeath.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.physicsmobsdeath.GameSession;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.SampleScene;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    /** A frame advances a corpse's clock by at most 0.1 s, so 15 frames stay inside the delay. */
    private static final String SHORT_LIFE = "{\"effectStartDelaySeconds\": 2.0, \"lifetimeSeconds\": 0.5,"
            + " \"lifetimeVarianceSeconds\": 0, \"dissolveDurationSeconds\": 0.25, \"soulDurationSeconds\": 0.5}";

    /**
     * An instance field, so JUnit gives each test method its own directory.
     */
    @TempDir
    Path directory;

    @Test
    void particlesStartAfterTheDelayAndTheCorpseIsReleasedAtTheEndOfItsLifetime() throws Exception {
        try (GameSession game = GameSession.start(directory, SHORT_LIFE)) {
            SampleScene scene = game.scene(1, false);
            scene.killAll();
            game.frames(15);
            Map<ParticleOptions, Integer> particles = scene.level().particleCounts();
            assertTrue(particles.isEmpty(), particles.toString());
            assertEquals(1, GameSession.corpses().size());
            SimulatedCorpse corpse = GameSession.corpses().getFirst();

            // Gives up after 300 frames; the corpse object is kept so its removal can be checked
            // by identity.
            assertTrue(game.framesUntil(() -> !GameSession.corpses().contains(corpse), 300));
            // The map fetched before is read again, not fetched anew, so it holds the counts the
            // level kept adding over the corpse's whole life.
            assertTrue(particles.getOrDefault(ParticleTypes.SMALL_FLAME, 0) > 0, particles.toString());
            assertTrue(particles.getOrDefault(ParticleTypes.ASH, 0) > 0, particles.toString());
            assertTrue(particles.getOrDefault(ParticleTypes.SOUL_FIRE_FLAME, 0) > 0, particles.toString());
            // Released and closed (a mob still dying may be captured again meanwhile).
            assertTrue(!GameSession.corpses().contains(corpse) && corpse.segments().isEmpty());
        }
    }

    @Test
    void theOldestCorpseIsEvictedBeyondTheLimit() throws Exception {
        try (GameSession game = GameSession.start(directory, "{\"maximumCorpses\": 2}")) {
            // Three mobs die together under a limit of two.
            SampleScene scene = game.scene(3, false);
            scene.killAll();
            // The first corpse's new domain drops the other pending captures; the dying mobs are
            // queued again on the next tick and captured together.
            assertTrue(game.framesUntil(() -> GameSession.corpses().size() == 2, 10));

            List<Object> owners = GameSession.corpses().stream()
                    .map(corpse -> (Object) corpse.figurePlan().visualSnapshot().sourceEntity()).toList();
            // Mobs 1 and 2 own the remaining corpses, so the corpse of mob 0, captured first, was
            // evicted as the oldest.
            assertEquals(List.of(scene.mobs().get(1), scene.mobs().get(2)), owners);
        }
    }

    @Test
    void aCaptureThatIsNotRenderedInTimeIsDropped() throws Exception {
        try (GameSession game = GameSession.start(directory, null)) {
            SampleScene scene = game.scene(1, false);
            scene.killAll();
            // Real time passes with no frame rendered, so the pending capture is never drawn while
            // it waits.
            Thread.sleep(2_100);
            game.frames(5);

            assertTrue(GameSession.corpses().isEmpty());
            // No corpse took over, so the mob's vanilla body is still submitted.
            assertTrue(game.minecraft.levelRenderer.bodiesSubmitted().get(scene.mobs().getFirst()));
        }
    }

    @Test
    void aHandlerThatThrowsDisablesTheRuntime() throws Exception {
        try (GameSession game = GameSession.start(directory, null)) {
            SampleScene scene = game.scene(1, false);
            scene.killAll();
            game.frame();
            // getFirst throws on an empty list, so getting past this line already means a corpse
            // exists.
            SimulatedCorpse corpse = GameSession.corpses().getFirst();
            assertNotNull(corpse);

            // A block without a collision shape makes the terrain rebuild under the corpse fail.
            BlockState broken = new BlockState("test:broken", false, null, FluidState.EMPTY);
            scene.level().setBlock(new BlockPos(0, SampleScene.FLOOR_TOP - 1, 0), broken, 3);
            game.frames(3);

            // The throwing handler has shut the runtime down, so the orchestrator is gone.
            assertNull(GameSession.orchestrator());
            // More frames with the runtime off must finish without an exception.
            game.frames(3);
        }
    }
}
