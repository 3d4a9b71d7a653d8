/*
 * Gathers the visible model parts of one entity as they are drawn, then hands them over as one
 * EntityVisualSnapshot. The constructor scans the base model for part paths. The renderer then
 * reports each render type with its vertex consumer through noteRenderTarget and each drawn part
 * through recordPartGeometry, and completeSnapshot is called last. Parts that the base scan never
 * saw get paths under a numbered feature root.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import com.sellerel.physicsmobsdeath.hooks.client.ModelPartGeometryView;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class EntitySnapshotSession {
    private final LivingEntity entity;
    private final RenderType baseRenderLayer;
    private final Identifier baseTexture;
    private final Vec3 cameraPosition;
    private final IdentityHashMap<ModelPart, ModelGraphNode> metadata;
    /**
     * Parts found by the constructor's scan; parts added to metadata later by feature walks are
     * not in this set, so they never become physics sources.
     */
    private final Set<ModelPart> baseParts = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Tracks base parts already flagged, so at most one snapshot per part carries the
     * physics-source flag.
     */
    private final Set<ModelPart> physicalSources = Collections.newSetFromMap(new IdentityHashMap<>());
    private final IdentityHashMap<VertexConsumer, RenderType> consumerLayers = new IdentityHashMap<>();
    /**
     * One capture per part and render type: a part redrawn on the same layer is skipped, while the
     * same part drawn on another layer, such as an overlay pass, is captured again.
     */
    private final Set<CaptureKey> capturedKeys = new HashSet<>();
    private final List<PartVisualSnapshot> captured = new ArrayList<>();
    private RenderType latestRenderLayer;
    private int featureRootIndex;

    public EntitySnapshotSession(
        LivingEntity entity,
        EntityModel<?> baseModel,
        RenderType baseRenderLayer,
        Identifier baseTexture,
        Vec3 cameraPosition
    ) {
        this.entity = entity;
        this.baseRenderLayer = baseRenderLayer;
        this.baseTexture = baseTexture;
        this.latestRenderLayer = baseRenderLayer;
        this.cameraPosition = cameraPosition;
        this.metadata = ModelGraphScanner.scanModel(baseModel);
        baseParts.addAll(metadata.keySet());
    }

    public void noteRenderTarget(RenderType renderLayer, VertexConsumer consumer) {
        this.latestRenderLayer = renderLayer;
        consumerLayers.put(consumer, renderLayer);
    }

    public void recordPartGeometry(
        ModelPart part,
        PoseStack pose,
        VertexConsumer consumer,
        int tint
    ) {
        if (!part.visible || part.skipDraw) {
            return;
        }

        ModelGraphNode node = metadata.get(part);
        if (node == null) {
            // Each unseen part starts a new subtree named feature_0, feature_1 and so on; walking
            // it also registers its children, so they get paths under it when drawn.
            ModelGraphScanner.extendFromFeatureRoot(part, "feature_" + featureRootIndex++, metadata);
            node = metadata.get(part);
        }

        // The layer comes from the consumer the part is written to, then from the last noted
        // layer, then from the base layer.
        RenderType renderLayer = consumerLayers.getOrDefault(consumer, latestRenderLayer);
        if (renderLayer == null) {
            renderLayer = baseRenderLayer;
        }

        CaptureKey captureKey = new CaptureKey(part, renderLayer);
        // The key is claimed before the cuboid check, so a part without cubes is also skipped on
        // later draws with the same layer.
        if (!capturedKeys.add(captureKey)) {
            return;
        }

        List<ModelPart.Cube> cuboids = ((ModelPartGeometryView) part).physicsMobsDeath$getCuboids();
        if (cuboids.isEmpty()) {
            return;
        }

        // The pose is camera-relative; the part's own transform is applied to a copy, and adding
        // the camera position to the translation column gives a world-space matrix.
        PoseStack captureStack = new PoseStack();
        captureStack.mulPose(new Matrix4f(pose.last().pose()));
        part.translateAndRotate(captureStack);
        Matrix4f worldMatrix = new Matrix4f(captureStack.last().pose());
        worldMatrix.m30(worldMatrix.m30() + (float) cameraPosition.x);
        worldMatrix.m31(worldMatrix.m31() + (float) cameraPosition.y);
        worldMatrix.m32(worldMatrix.m32() + (float) cameraPosition.z);

        boolean addPhysicsSource = baseParts.contains(part)
            && Objects.equals(renderLayer, baseRenderLayer)
            && physicalSources.add(part);

        captured.add(new PartVisualSnapshot(
            part,
            node.parent(),
            node.path(),
            cuboids,
            renderLayer,
            tint,
            addPhysicsSource,
            worldMatrix
        ));
    }

    /**
     * Sorted by path for a stable order; List.sort is stable, so snapshots of one part on several
     * layers keep their capture order. The captured list is not cleared, so repeated calls return
     * the same parts.
     */
    public EntityVisualSnapshot completeSnapshot() {
        List<PartVisualSnapshot> sortedParts = new ArrayList<>(captured);
        sortedParts.sort(Comparator.comparing(PartVisualSnapshot::path));
        return new EntityVisualSnapshot(entity, baseRenderLayer, baseTexture, sortedParts);
    }

    public LivingEntity trackedEntity() {
        return entity;
    }

    private record CaptureKey(ModelPart part, RenderType renderLayer) {
    }
}
