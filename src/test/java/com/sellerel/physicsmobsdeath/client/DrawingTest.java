/*
 * Checks what each frame draws after a kill, using the render-type tallies that GameSession.frame
 * returns.
 */
package com.sellerel.physicsmobsdeath.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.physicsmobsdeath.GameSession;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.main.SampleScene;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DrawingTest {
    private static boolean hasSoul(Map<RenderType, MultiBufferSource.Tally> drawn) {
        // Soul draws are recognised by their render type's name prefix.
        return drawn.keySet().stream().anyMatch(type -> type.toString().startsWith("physics_mobs_death_soul"));
    }

    @Test
    void theCorpseIsDrawnEveryFrameAndItsSoulOnlyAfterTheDelay(@TempDir Path directory) throws Exception {
        try (GameSession game = GameSession.start(directory, "{\"effectStartDelaySeconds\": 1.0}")) {
            SampleScene scene = game.scene(1, false);
            scene.killAll();
            // This frame captures the corpse; the loop below checks the frames after it.
            game.frame();

            // A frame advances the corpse's clock by at most 0.1 s, so these stay inside the delay.
            for (int frame = 0; frame < 9; frame++) {
                Map<RenderType, MultiBufferSource.Tally> drawn = game.frame();
                // The vanilla body stays hidden in every frame while the corpse is drawn.
                assertFalse(game.minecraft.levelRenderer.bodiesSubmitted().get(scene.mobs().getFirst()));
                // Only the corpse: body and outer layer, seven cubes of six faces each.
                assertEquals(2, drawn.size(), "frame " + frame + ": " + drawn);
                // Each of the two tallies holds 7 × 6 = 42 quads.
                drawn.values().forEach(tally -> assertEquals(42, tally.quads()));
            }
            boolean soul = false;
            // Up to 90 more frames, stopping at the first one that draws a soul.
            for (int frame = 0; frame < 90 && !soul; frame++) {
                soul = hasSoul(game.frame());
            }
            assertTrue(soul);
        }
    }
}
