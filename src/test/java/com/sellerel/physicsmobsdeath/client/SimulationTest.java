/*
 * Drives the corpse physics directly: a plan is captured from a real kill, then spawned in a
 * simulation domain on a chosen level and stepped at 60 steps a second. The tests check falling
 * and resting on the floor, joints holding, slower sinking in water, falling through a broken
 * floor, and release of everything on a world change or a client stop.
 */
package com.sellerel.physicsmobsdeath.client;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sellerel.physicsmobsdeath.GameSession;
import com.sellerel.physicsmobsdeath.client.motion.LocalSimulationDomain;
import com.sellerel.physicsmobsdeath.client.motion.MotionFrame;
import com.sellerel.physicsmobsdeath.client.motion.NativeBodyHandle;
import com.sellerel.physicsmobsdeath.client.motion.NativeEngineContext;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;
import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.rigplan.LinkDefinition;
import com.sellerel.physicsmobsdeath.client.rigplan.SegmentDefinition;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;

import net.minecraft.client.main.SampleScene;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class SimulationTest {
    @TempDir
    Path directory;

    /** Plays the game until the killed mob's corpse exists, and returns its plan. */
    private ArticulatedFigurePlan capturedPlan() throws Exception {
        // The session is closed on return, but the plan it produced is still used by the caller
        // afterwards.
        try (GameSession game = GameSession.start(directory, null)) {
            game.scene(1, false).killAll();
            game.frame();
            return GameSession.corpses().getFirst().figurePlan();
        }
    }

    private static NativeEngineContext engine() {
        MotionTuning tuning = new MotionTuning();
        // The defaults are sanitized before the engine is built from them.
        tuning.sanitize();
        return new NativeEngineContext(tuning);
    }

    private static LocalSimulationDomain domain(NativeEngineContext engine, ClientLevel level, ArticulatedFigurePlan plan) {
        // The domain is placed at the anchor segment's starting position.
        return new LocalSimulationDomain(engine, level, plan.segments().get(plan.anchorSegmentIndex()).initialPosition());
    }

    private static void simulate(LocalSimulationDomain domain, double seconds) {
        // Math.round(seconds * 60) steps of 1/60 s each: one second gives 60 steps.
        for (int step = 0; step < Math.round(seconds * 60); step++) {
            domain.simulateFrame(1.0 / 60.0);
        }
    }

    private static Vector3f worldAnchor(NativeBodyHandle body, Vector3f spawnAnchor) {
        SegmentDefinition definition = body.definition();
        // The conjugate of a unit rotation is its inverse, so this turns the spawn-time offset
        // from the segment's start into the segment's own frame.
        Vector3f local = definition.initialRotation().conjugate()
                .transform(spawnAnchor.sub(definition.initialPosition(), new Vector3f()));
        MotionFrame frame = body.latestMotionFrame();
        // The latest motion frame maps that local point back to world space; for two linked
        // segments whose joint holds, both give the same point, a gap of 0.
        return frame.rotation().transform(local).add(frame.position());
    }

    @Test
    void aCorpseFallsOntoTheFloorAndComesToRestThereWithItsSegmentsJoined() throws Throwable {
        ArticulatedFigurePlan plan = capturedPlan();
        try (GameSession game = GameSession.start(directory, null);
             NativeEngineContext engine = engine();
             LocalSimulationDomain domain = domain(engine, game.scene(0, false).level(), plan)) {
            // A fixed seed keeps the spawn the same on every run.
            SimulatedCorpse corpse = domain.spawnCorpse(plan, new Vector3f(0.4f, 0.3f, 0), new Random(7), 10);

            // Steps the domain directly, without game frames, until the anchor settles below one
            // block above the floor.
            anchorAtRestBelow(SampleScene.FLOOR_TOP + 1, () -> domain.simulateFrame(1.0 / 60.0), corpse::anchorPosition);
            for (NativeBodyHandle body : corpse.segments()) {
                MotionFrame frame = body.latestMotionFrame();
                for (Vector3f vertex : body.definition().collisionVertices()) {
                    // Each collision vertex is placed in world space through the segment's latest
                    // rotation and position.
                    float y = frame.rotation().transform(new Vector3f(vertex)).add(frame.position()).y;
                    // Every vertex must lie between 5 cm under the floor top and 1.5 above it, so
                    // no segment sank through the floor or stayed in the air.
                    assertTrue(y > SampleScene.FLOOR_TOP - 0.05f && y < SampleScene.FLOOR_TOP + 1.5f,
                            body.definition().segmentLabel() + " at " + y);
                }
            }
            for (LinkDefinition link : plan.links()) {
                float gap = worldAnchor(corpse.segments().get(link.parentSegmentIndex()), link.worldAnchor())
                        .distance(worldAnchor(corpse.segments().get(link.childSegmentIndex()), link.worldAnchor()));
                // Linked segments must agree on their shared anchor to within 3 cm.
                assertTrue(gap < 0.03f, "link gap " + gap);
            }
        }
    }

    @Test
    void aCorpseSinksThroughWaterMoreSlowlyThanItFallsThroughAir() throws Exception {
        ArticulatedFigurePlan plan = capturedPlan();
        ClientLevel air = new ClientLevel();
        ClientLevel water = new ClientLevel();
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                // Water fills a 9 by 9 column from height 48 through 71, while the air level stays
                // empty.
                for (int y = 48; y < 72; y++) {
                    water.setBlock(new BlockPos(x, y, z), Blocks.WATER, 3);
                }
            }
        }
        float[] drops = new float[2];
        ClientLevel[] levels = {air, water};
        // One engine serves both runs; each domain is closed before the next one opens.
        try (NativeEngineContext engine = engine()) {
            for (int index = 0; index < 2; index++) {
                try (LocalSimulationDomain domain = domain(engine, levels[index], plan)) {
                    SimulatedCorpse corpse = domain.spawnCorpse(plan, new Vector3f(), new Random(7), 10);
                    float start = corpse.anchorPosition().y;
                    simulate(domain, 1.0);
                    // The drop is the anchor height lost over one simulated second.
                    drops[index] = start - corpse.anchorPosition().y;
                }
            }
        }

        assertTrue(drops[0] > 4.0f, "air drop " + drops[0]);
        // Water must slow the fall to under 80% of the air drop, while the corpse still sinks more
        // than half a block.
        assertTrue(drops[1] > 0.5f && drops[1] < 0.8f * drops[0], "water drop " + drops[1]);
    }

    @Test
    void breakingTheFloorUnderARestingCorpseLetsItFallToTheNextFloor() throws Throwable {
        try (GameSession game = GameSession.start(directory, null)) {
            SampleScene scene = game.scene(1, false);
            scene.killAll();
            // It stands with its anchor about 1.1 above the floor and rests about 0.2 to 0.6 above.
            Vector3f resting = anchorAtRestBelow(SampleScene.FLOOR_TOP + 1, game::frame, SimulationTest::firstAnchor);
            assertTrue(resting.y > SampleScene.FLOOR_TOP, "rests at " + resting);

            // Breaks the floor around the spot where the corpse rests.
            scene.breakFloorAround(new net.minecraft.world.phys.Vec3(resting.x, resting.y, resting.z), 2);
            Vector3f fallen = anchorAtRestBelow(SampleScene.LOWER_FLOOR_TOP + 1, game::frame, SimulationTest::firstAnchor);
            // Above the lower floor but below one block over it, so the corpse fell through the
            // hole and settled there.
            assertTrue(fallen.y > SampleScene.LOWER_FLOOR_TOP, "now at " + fallen);
        }
    }

    private static Vector3f firstAnchor() {
        return GameSession.corpses().getFirst().anchorPosition();
    }

    /**
     * Steps (at most 500 times) until the anchor has stayed below the height and within a
     * centimetre of its current height over the last 60 steps, and returns it then. Only the height
     * counts: a lying corpse may still creep sideways by a few millimetres a second.
     */
    private static Vector3f anchorAtRestBelow(float height, Executable step, Supplier<Vector3f> anchors) throws Throwable {
        List<Vector3f> window = new ArrayList<>();
        for (int index = 0; index < 500; index++) {
            step.execute();
            Vector3f anchor = anchors.get();
            window.add(anchor);
            // Keeps only the latest 60 anchors.
            if (window.size() > 60) {
                window.removeFirst();
            }
            // At rest means all 60 recent heights are below the limit and within 1 cm of the
            // newest; for example, heights from 1.204 to 1.212 against a newest of 1.210 pass,
            // while one at 1.195 does not.
            if (window.size() == 60 && window.stream().allMatch(earlier -> earlier.y < height && Math.abs(earlier.y - anchor.y) < 0.01f)) {
                return anchor;
            }
        }
        // fail is generic, so its result can be returned; it always throws.
        return fail("not at rest below " + height + ", last at " + window.getLast());
    }

    @Test
    void aWorldChangeAndTheClientsStopReleaseEverything() throws Exception {
        // No try-with-resources here, since closing the session is itself part of the test.
        GameSession game = GameSession.start(directory, null);
        game.scene(1, false).killAll();
        game.frame();
        assertTrue(GameSession.corpses().size() == 1);

        // A new level makes the next frame see the old world as left, which releases its corpses.
        game.minecraft.level = new ClientLevel();
        game.frame();
        assertTrue(GameSession.corpses().isEmpty());

        game.close();
        // Stopping the client also clears the orchestrator.
        assertNull(GameSession.orchestrator());
    }
}
