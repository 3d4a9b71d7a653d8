/*
 * Tests ModelGraphScanner, which maps each ModelPart reachable from a model to a node holding its
 * slash path and its parent part. Paths follow the child maps down from the root, and parts held
 * only in model fields are named after the field. Feature roots add new subtrees without renaming
 * known parts, and a cycle ends the walk instead of looping forever.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.junit.jupiter.api.Test;

class ModelGraphScannerTest {
    static final class RiggedModel extends HumanoidModel {
        /**
         * This part is in no child map, so the scanner can reach it only through this field.
         */
        final ModelPart loose = new ModelPart(List.of(new ModelPart.Cube(0, 0, 0, 1, 1, 1, 0)), Map.of());

        RiggedModel() {
            super(HumanoidModel.createMesh(0));
        }
    }

    static final class CyclicModel extends EntityModel<LivingEntityRenderState> {
        final ModelPart first;
        final ModelPart second;

        CyclicModel(ModelPart first, ModelPart second) {
            super(first);
            this.first = first;
            this.second = second;
        }
    }

    @Test
    void pathsFollowTheChildTreeAndFieldOnlyPartsFallBackToTheirFieldName() {
        RiggedModel model = new RiggedModel();

        IdentityHashMap<ModelPart, ModelGraphNode> graph = ModelGraphScanner.scanModel(model);

        // The root has no parent; the hat sits under the head, and the legs sit directly under the
        // root.
        assertEquals(new ModelGraphNode("root", null), graph.get(model.root()));
        assertEquals(new ModelGraphNode("root/head/hat", model.head), graph.get(model.hat));
        assertEquals(new ModelGraphNode("root/left_leg", model.root()), graph.get(model.leftLeg));
        // The part found only through a field is named after that field and has no parent.
        assertEquals(new ModelGraphNode("loose", null), graph.get(model.loose));
        // Nine nodes: root, head, hat, body, two arms, two legs and the loose part.
        assertEquals(9, graph.size());
    }

    @Test
    void aFeatureRootExtendsTheGraphWithoutRenamingKnownParts() {
        HumanoidModel model = new HumanoidModel(HumanoidModel.createMesh(0));
        IdentityHashMap<ModelPart, ModelGraphNode> graph = ModelGraphScanner.scanModel(model);
        Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("jacket", new ModelPart(List.of(new ModelPart.Cube(0, 0, 0, 1, 1, 1, 0)), Map.of()));
        children.put("body", model.body);
        ModelPart feature = new ModelPart(List.of(), children);

        ModelGraphScanner.extendFromFeatureRoot(feature, "feature_0", graph);

        assertEquals("feature_0/jacket", graph.get(children.get("jacket")).path());
        assertSame(feature, graph.get(children.get("jacket")).parent());
        // The body keeps its path from the model's own tree. Only the new jacket gets a feature_0
        // path, with the feature part as its parent.
        assertEquals("root/body", graph.get(model.body).path());
    }

    @Test
    void aGraphWhoseFieldsAllLieOnACycleIsStillWalked() {
        Map<String, ModelPart> firstChildren = new LinkedHashMap<>();
        Map<String, ModelPart> secondChildren = new LinkedHashMap<>();
        ModelPart first = new ModelPart(List.of(), firstChildren);
        ModelPart second = new ModelPart(List.of(), secondChildren);
        // Each part is the other's child, so following children alone would never end.
        firstChildren.put("next", second);
        secondChildren.put("back", first);

        IdentityHashMap<ModelPart, ModelGraphNode> graph = ModelGraphScanner.scanModel(new CyclicModel(first, second));

        // Whichever field is walked first becomes the root of the other.
        assertEquals(2, graph.size());
        ModelGraphNode firstNode = graph.get(first);
        ModelGraphNode secondNode = graph.get(second);
        // Exactly one node has no parent, and the other node must point at it.
        assertEquals(1, (firstNode.parent() == null ? 1 : 0) + (secondNode.parent() == null ? 1 : 0));
        assertEquals(firstNode.parent() == null ? first : second,
                firstNode.parent() == null ? secondNode.parent() : firstNode.parent());
    }
}
