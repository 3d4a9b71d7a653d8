/*
 * Tests EntitySnapshotSession, which records posed model parts for each render layer and produces
 * a snapshot of parts in world space. The first test checks that repeats are dropped, parts are
 * ordered, physical flags are set and world positions are right. The second checks that hidden
 * parts are skipped and that parts outside the model's graph go under numbered feature paths.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class EntitySnapshotSessionTest {
    private final HumanoidModel model = new HumanoidModel(HumanoidModel.createMesh(0));
    /**
     * The session position (100, 64, 0) is added to each recorded pose when pivots are turned into
     * world coordinates.
     */
    private final EntitySnapshotSession session =
            new EntitySnapshotSession(Captures.mob(), model, Captures.BASE, Captures.TEXTURE, new Vec3(100, 64, 0));

    @Test
    void partsAreCapturedOncePerLayerInWorldSpaceAndOnlyBasePartsOnTheBaseLayerArePhysical() {
        PoseStack pose = new PoseStack();
        pose.translate(1, 0, 2);
        VertexConsumer otherConsumer = new MultiBufferSource.BufferSource().getBuffer(Captures.OTHER);
        session.noteRenderTarget(Captures.BASE, Captures.CONSUMER);
        session.noteRenderTarget(Captures.OTHER, otherConsumer);

        Captures.record(session, model.root(), pose, Captures.CONSUMER);
        // Recording the same tree a second time adds nothing. Only the arm on the other consumer
        // becomes an extra part.
        Captures.record(session, model.root(), pose, Captures.CONSUMER);
        session.recordPartGeometry(model.leftArm, pose, otherConsumer, -1);
        EntityVisualSnapshot snapshot = session.completeSnapshot();

        // Seven parts with cubes on the base layer, plus the arm again on the other layer.
        List<PartVisualSnapshot> parts = snapshot.parts();
        assertEquals(8, parts.size());
        // The snapshot lists its parts sorted by path.
        assertEquals(parts.stream().map(PartVisualSnapshot::path).sorted().toList(),
                parts.stream().map(PartVisualSnapshot::path).toList());
        PartVisualSnapshot otherArm = parts.stream().filter(part -> part.renderLayer() == Captures.OTHER).findFirst().orElseThrow();
        // Only a part of the session's own model drawn on the base layer is a physical candidate;
        // the same arm on the other layer is not.
        assertFalse(otherArm.physicalCandidate());
        assertTrue(snapshot.find(model.leftArm).physicalCandidate());
        // Camera (100, 64, 0) + pose (1, 0, 2) + the arm's pivot (5, 2, 0)/16.
        assertTrue(snapshot.find(model.leftArm).pivotWorld().distance(new Vector3f(101.3125f, 64.125f, 2f)) < 1e-4f);
    }

    @Test
    void hiddenPartsAreSkippedAndUnknownPartsStartNumberedFeatureTrees() {
        HumanoidModel outer = new HumanoidModel(HumanoidModel.createMesh(0.25f));
        // A hidden head stops Captures.record before its hat, and a body with skipDraw is left out
        // as well, so neither part is found afterwards.
        model.head.visible = false;
        model.body.skipDraw = true;

        Captures.record(session, model.root(), new PoseStack(), Captures.CONSUMER);
        Captures.record(session, outer.root(), new PoseStack(), Captures.CONSUMER);
        session.recordPartGeometry(new HumanoidModel(HumanoidModel.createMesh(0)).body, new PoseStack(), Captures.CONSUMER, -1);
        EntityVisualSnapshot snapshot = session.completeSnapshot();

        assertEquals(null, snapshot.find(model.head));
        assertEquals(null, snapshot.find(model.body));
        // The outer model is not the session's model, so its parts go under feature_0 and are not
        // physical even on the base layer. A lone body from a third model then starts feature_1,
        // with itself as the root.
        assertEquals("feature_0/body", snapshot.find(outer.body).path());
        assertFalse(snapshot.find(outer.body).physicalCandidate());
        assertTrue(snapshot.parts().stream().anyMatch(part -> part.path().equals("feature_1")));
    }
}
