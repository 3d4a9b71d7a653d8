/*
 * Plays a one-mob scene to check capture at death: the snapshot taken from the mob's submission,
 * the figure plan built from it, and the vanilla body disappearing once the corpse exists. An
 * invisible mob must yield no corpse.
 */
package com.sellerel.physicsmobsdeath.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.physicsmobsdeath.GameSession;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;
import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.snapshot.PartVisualSnapshot;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.main.SampleScene;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeathCaptureTest {
    @Test
    void aKilledMobIsCapturedWithItsFeatureLayerAndItsCorpseReplacesTheBody(@TempDir Path directory) throws Exception {
        try (GameSession game = GameSession.start(directory, "{\"debugLogging\": true}")) {
            SampleScene scene = game.scene(1, false);
            LivingEntity mob = scene.mobs().getFirst();
            game.frame();
            assertTrue(game.minecraft.levelRenderer.bodiesSubmitted().get(mob));
            // While alive, the mob is drawn normally and no corpse exists.
            assertTrue(GameSession.corpses().isEmpty());

            scene.killAll();
            // A single frame after the kill is enough to capture the mob and build its corpse.
            game.frame();

            List<SimulatedCorpse> corpses = GameSession.corpses();
            assertEquals(1, corpses.size());
            ArticulatedFigurePlan plan = corpses.getFirst().figurePlan();
            EntityVisualSnapshot snapshot = plan.visualSnapshot();
            assertSame(mob, snapshot.sourceEntity());
            Set<Object> layers = snapshot.parts().stream().map(PartVisualSnapshot::renderLayer).collect(Collectors.toSet());
            // Two distinct render layers among the parts: the body and the feature layer drawn
            // over it.
            assertEquals(2, layers.size());
            assertEquals(14, snapshot.parts().size());
            // Seven of the fourteen captured parts are marked as physical candidates.
            assertEquals(7, snapshot.parts().stream().filter(PartVisualSnapshot::physicalCandidate).count());
            assertEquals("root/body", plan.segments().get(plan.anchorSegmentIndex()).segmentLabel());
            // One link fewer than segments, the count a tree joining every segment has.
            assertEquals(plan.segments().size() - 1, plan.links().size());
            assertTrue(plan.segments().size() > 1);

            game.frame();
            // The orchestrator now owns the death visual, so the capture mixin cancels the body's
            // submission.
            assertFalse(game.minecraft.levelRenderer.bodiesSubmitted().get(mob));
        }
    }

    @Test
    void anInvisibleMobIsLeftAlone(@TempDir Path directory) throws Exception {
        try (GameSession game = GameSession.start(directory, null)) {
            SampleScene scene = game.scene(1, false);
            scene.mobs().getFirst().setInvisible(true);

            scene.killAll();
            // Five frames give capture several chances, so an empty list means the mob was skipped
            // rather than late.
            game.frames(5);

            assertTrue(GameSession.corpses().isEmpty());
        }
    }
}
