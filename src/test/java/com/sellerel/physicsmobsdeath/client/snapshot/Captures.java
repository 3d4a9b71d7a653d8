/*
 * Shared fixtures for the snapshot and planning tests: a texture, a base and an other render type,
 * a consumer for the base type and a fresh drowned mob. A recursive walk records a model tree into
 * an EntitySnapshotSession in the same order and with the same poses as rendering.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Feeds a session the parts of a model in the order, and with the poses, that rendering has. */
public final class Captures {
    public static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/test.png");
    public static final RenderType BASE = RenderTypes.entityCutoutNoCull(TEXTURE);
    public static final RenderType OTHER = RenderTypes.entityCutoutNoCull(Identifier.withDefaultNamespace("other.png"));
    /**
     * Tests register this consumer for BASE through noteRenderTarget, so parts recorded with it
     * land on the base layer.
     */
    public static final VertexConsumer CONSUMER = new MultiBufferSource.BufferSource().getBuffer(BASE);

    private Captures() {
    }

    public static LivingEntity mob() {
        return new LivingEntity(EntityType.DROWNED, new ClientLevel());
    }

    /** Records the part, then its children under its own transform, as ModelPart.render reaches them. */
    public static void record(EntitySnapshotSession session, ModelPart part, PoseStack pose, VertexConsumer consumer) {
        // The part is recorded before its visibility is checked, so the session decides whether a
        // hidden part is kept.
        session.recordPartGeometry(part, pose, consumer, -1);
        if (!part.visible) {
            return;
        }
        // Pushing first lets each child inherit the parent's transform, and the pop restores the
        // pose for the part's siblings and for the caller.
        pose.pushPose();
        part.translateAndRotate(pose);
        ((com.sellerel.physicsmobsdeath.hooks.client.ModelPartGeometryView) part).physicsMobsDeath$getChildren()
                .values().forEach(child -> record(session, child, pose, consumer));
        pose.popPose();
    }
}
