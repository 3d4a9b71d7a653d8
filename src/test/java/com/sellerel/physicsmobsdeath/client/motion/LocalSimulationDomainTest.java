/*
 * Checks how a LocalSimulationDomain places its local origin and when a far corpse forces a fresh
 * domain. The first test builds an engine and a domain directly from sanitized default tuning. The
 * second runs a whole GameSession and watches the corpse list across frames.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.physicsmobsdeath.GameSession;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.nio.file.Path;

import net.minecraft.client.main.SampleScene;
import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalSimulationDomainTest {
    @Test
    void theOriginSnapsDownToTheGridAndAnchorsFarFromItNeedARebase() {
        MotionTuning tuning = new MotionTuning();
        tuning.sanitize();
        try (NativeEngineContext engine = new NativeEngineContext(tuning);
             LocalSimulationDomain domain = new LocalSimulationDomain(engine, new ClientLevel(), new Vector3f(-0.5f, 37.9f, 16f))) {
            // Each coordinate is floored to a multiple of 16: -0.5 becomes -16, 37.9 becomes 32
            // and 16 stays 16.
            assertEquals(new Vector3f(-16, 32, 16), domain.localOrigin());
            // A point exactly 2048 blocks from the origin along x is still inside; the extra half
            // block on the next line crosses the limit.
            assertFalse(domain.requiresOriginRebase(new Vector3f(-16 + 2048, 32, 16)));
            assertTrue(domain.requiresOriginRebase(new Vector3f(-16 + 2048.5f, 32, 16)));
        }
    }

    @Test
    void aCorpseBeyondTheRebaseDistanceStartsANewDomainWithoutTheOldCorpses(@TempDir Path directory) throws Exception {
        try (GameSession game = GameSession.start(directory, null)) {
            SampleScene scene = game.scene(2, false);
            // Moving the second mob to x 3000.5 puts it far more than 2048 blocks from the first.
            scene.mobs().get(1).setPos(3000.5, SampleScene.FLOOR_TOP, 0.5);
            scene.killAll();
            game.frame();
            assertEquals(1, GameSession.corpses().size());

            // Within ten frames the one remaining corpse must belong to the far mob, so spawning
            // it dropped the nearer corpse instead of adding a second one.
            assertTrue(game.framesUntil(() -> GameSession.corpses().getFirst().figurePlan().visualSnapshot()
                    .sourceEntity() == scene.mobs().get(1), 10));
            assertEquals(1, GameSession.corpses().size());
        }
    }
}
