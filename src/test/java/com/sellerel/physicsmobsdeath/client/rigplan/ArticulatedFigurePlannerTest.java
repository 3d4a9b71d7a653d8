/*
 * Tests how ArticulatedFigurePlanner turns a captured humanoid into physics segments and the links
 * between them. Each test captures a base humanoid and an inflated outer-layer copy through
 * Captures. The base parts are physical candidates only when they are recorded on the base render
 * target. Every captured part must end up drawn on some segment, even when segments are limited or
 * missing.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellerel.physicsmobsdeath.client.snapshot.Captures;
import com.sellerel.physicsmobsdeath.client.snapshot.EntitySnapshotSession;
import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.snapshot.PartVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ArticulatedFigurePlannerTest {
    private final HumanoidModel model = new HumanoidModel(HumanoidModel.createMesh(0));
    /**
     * JUnit builds a new instance for each test, so a test that changes this tuning does not
     * affect the others.
     */
    private final MotionTuning tuning = new MotionTuning();

    /**
     * Both render types are mapped to their consumers first. With baseLayer false the base model
     * is also drawn to the other target, which leaves no physical part. The outer model, inflated
     * by 0.25, always goes to the other target.
     */
    private EntityVisualSnapshot capture(boolean baseLayer) {
        EntitySnapshotSession session =
                new EntitySnapshotSession(Captures.mob(), model, Captures.BASE, Captures.TEXTURE, Vec3.ZERO);
        VertexConsumer other = new MultiBufferSource.BufferSource().getBuffer(Captures.OTHER);
        session.noteRenderTarget(Captures.BASE, Captures.CONSUMER);
        session.noteRenderTarget(Captures.OTHER, other);
        Captures.record(session, model.root(), new PoseStack(), baseLayer ? Captures.CONSUMER : other);
        Captures.record(session, new HumanoidModel(HumanoidModel.createMesh(0.25f)).root(), new PoseStack(), other);
        return session.completeSnapshot();
    }

    /**
     * Sums the drawn pieces over all segments; 14 is the seven base parts plus the seven outer
     * ones.
     */
    private static int renderPieces(ArticulatedFigurePlan plan) {
        return plan.segments().stream().mapToInt(segment -> segment.renderPieces().size()).sum();
    }

    @Test
    void aHumanoidIsAnchoredOnItsTorsoWithEveryOtherSegmentLinkedToIt() {
        ArticulatedFigurePlan plan = new ArticulatedFigurePlanner(tuning).derivePlan(capture(true));

        assertEquals(6, plan.segments().size());
        SegmentDefinition anchor = plan.segments().get(plan.anchorSegmentIndex());
        assertEquals("root/body", anchor.segmentLabel());
        assertEquals(0, plan.anchorSegmentIndex());
        // The torso is the centre of a star: each of the other five segments links directly to
        // index 0.
        assertEquals(5, plan.links().size());
        assertTrue(plan.links().stream().allMatch(link -> link.parentSegmentIndex() == 0));
        assertEquals(Set.of(1, 2, 3, 4, 5),
                plan.links().stream().map(LinkDefinition::childSegmentIndex).collect(Collectors.toSet()));
        for (int index = 0; index < plan.segments().size(); index++) {
            // Each segment's stored index must equal its position in the list.
            assertEquals(index, plan.segments().get(index).index());
        }
        // The hat and every outer-layer part are drawn on the segment they belong to.
        SegmentDefinition head = plan.segments().stream()
                .filter(segment -> segment.segmentLabel().equals("root/head")).findFirst().orElseThrow();
        assertEquals(List.of("feature_0/head", "feature_0/head/hat", "root/head", "root/head/hat"),
                head.renderPieces().stream().map(SegmentAppearance::path).sorted().toList());
        assertEquals(14, renderPieces(plan));
    }

    @Test
    void theSegmentLimitKeepsTheHighestRolesAndDrawsTheRestOnThem() {
        tuning.maximumSegmentsPerCorpse = 4;

        ArticulatedFigurePlan plan = new ArticulatedFigurePlanner(tuning).derivePlan(capture(true));

        // With four allowed, the right arm and right leg are dropped, and four segments leave
        // three links.
        assertEquals(List.of("root/body", "root/head", "root/left_arm", "root/left_leg"),
                plan.segments().stream().map(SegmentDefinition::segmentLabel).toList());
        assertEquals(3, plan.links().size());
        // Dropped segments lose their bodies but not their looks: all 14 pieces are still drawn.
        assertEquals(14, renderPieces(plan));
    }

    @Test
    void withoutPhysicalCandidatesTheLargestPartIsTheOnlySegment() {
        EntityVisualSnapshot snapshot = capture(false);

        ArticulatedFigurePlan plan = new ArticulatedFigurePlanner(tuning).derivePlan(snapshot);

        // The expected segment is the captured part with the greatest volume, whatever its name.
        String largest = snapshot.parts().stream()
                .max(Comparator.comparingDouble(PartVisualSnapshot::volume)).orElseThrow().path();
        assertEquals(List.of(largest), plan.segments().stream().map(SegmentDefinition::segmentLabel).toList());
        assertTrue(plan.links().isEmpty());
        assertEquals(14, renderPieces(plan));
    }
}
