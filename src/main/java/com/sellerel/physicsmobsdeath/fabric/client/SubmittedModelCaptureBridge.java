/*
 * Routes model render submissions into a pending death snapshot held by the orchestrator. enter
 * pushes a per-thread scope and, when the orchestrator awaits a snapshot for that entity, opens
 * one. captureModel and captureModelPart then note the render type and replay the model into a
 * consumer that drops every vertex, using a copy of the caller's top pose. leave pops the scope
 * and seals the snapshot. Each enter must be paired with a leave on the same thread.
 */
package com.sellerel.physicsmobsdeath.fabric.client;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.DeathPhysicsClientRuntime;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Captures submitted model geometry for a pending death snapshot.
 *
 * <p>Capture is active only while a snapshot scope is open for an entity. It copies the CPU-side
 * pose stack and replays the submitted model call into a discarding consumer.</p>
 */
public final class SubmittedModelCaptureBridge {
    /**
     * A stack per thread lets enter/leave pairs nest on one thread.
     */
    private static final ThreadLocal<Deque<CaptureScope>> SCOPES =
        ThreadLocal.withInitial(ArrayDeque::new);
    private static final VertexConsumer DISCARDING_CONSUMER = new DiscardingVertexConsumer();

    private SubmittedModelCaptureBridge() {
    }

    /** Pushes a capture scope and opens a snapshot if one is awaited for this entity. */
    public static void enter(
        LivingEntity entity,
        EntityModel<?> model,
        RenderType renderType,
        Identifier texture,
        Vec3 cameraPosition
    ) {
        CorpseMotionOrchestrator manager = DeathPhysicsClientRuntime.orchestrator();
        // The scope is pushed even when disabled, so the next leave always pops the matching
        // entry.
        boolean enabled = entity != null && manager != null && manager.isAwaitingSnapshot(entity);
        CaptureScope scope = new CaptureScope(entity, manager, enabled);
        SCOPES.get().push(scope);
        if (enabled) {
            manager.openSnapshot(entity, model, renderType, texture, cameraPosition);
        }
    }

    /** Pops the scope pushed by {@link #enter} and seals the snapshot if one was opened. */
    public static void leave(LivingEntity entity) {
        Deque<CaptureScope> scopes = SCOPES.get();
        if (scopes.isEmpty()) {
            return;
        }

        CaptureScope scope = scopes.pop();
        try {
            // Identity check: a leave for a different entity still pops the scope but seals
            // nothing.
            if (scope.enabled() && scope.entity() == entity) {
                scope.manager().sealEntitySnapshot(entity);
            }
        } finally {
            // The thread-local is dropped once the stack empties, so a thread with no open scope
            // keeps no deque.
            if (scopes.isEmpty()) {
                SCOPES.remove();
            }
        }
    }

    /** Replays a submitted {@link Model#renderToBuffer} call into the active snapshot. */
    public static <S> void captureModel(
        Model<? super S> model,
        S state,
        PoseStack matrices,
        RenderType renderType,
        int light,
        int overlay,
        int color,
        TextureAtlasSprite sprite
    ) {
        CaptureScope scope = activeScope();
        if (scope == null) {
            return;
        }

        VertexConsumer consumer = wrappedConsumer(sprite);
        // The render type and consumer are handed to the orchestrator before any vertex is
        // written.
        scope.manager().noteRenderTarget(renderType, consumer);
        // Rendering goes through a copy holding only the caller's top pose, so the replay never
        // pushes or pops the caller's stack.
        PoseStack copiedPose = copyPose(matrices);
        // setupAnim runs first so the model parts hold the submitted state's pose before they are
        // rendered.
        model.setupAnim(state);
        model.renderToBuffer(copiedPose, consumer, light, overlay, color);
    }

    /** Replays a submitted {@link ModelPart#render} call into the active snapshot. */
    public static void captureModelPart(
        ModelPart part,
        PoseStack matrices,
        RenderType renderType,
        int light,
        int overlay,
        TextureAtlasSprite sprite,
        int color
    ) {
        CaptureScope scope = activeScope();
        if (scope == null) {
            return;
        }

        VertexConsumer consumer = wrappedConsumer(sprite);
        scope.manager().noteRenderTarget(renderType, consumer);
        part.render(copyPose(matrices), consumer, light, overlay, color);
    }

    private static CaptureScope activeScope() {
        Deque<CaptureScope> scopes = SCOPES.get();
        // Only the top scope counts, so an enabled scope beneath a disabled one captures nothing.
        if (scopes.isEmpty() || !scopes.peek().enabled()) {
            return null;
        }
        return scopes.peek();
    }

    private static VertexConsumer wrappedConsumer(TextureAtlasSprite sprite) {
        // With a sprite, the discarding consumer is wrapped as it would be for real rendering, so
        // UVs are remapped through that sprite even though no vertex is kept.
        return sprite == null ? DISCARDING_CONSUMER : sprite.wrap(DISCARDING_CONSUMER);
    }

    private static PoseStack copyPose(PoseStack source) {
        PoseStack copy = new PoseStack();
        // Only the top entry is copied; deeper entries of the source stack are not needed because
        // rendering starts from last().
        copy.last().set(source.last());
        return copy;
    }

    private record CaptureScope(
        LivingEntity entity,
        CorpseMotionOrchestrator manager,
        boolean enabled
    ) {}

    /**
     * Stateless sink: every call returns itself and stores nothing, so one shared instance serves
     * all threads.
     */
    private static final class DiscardingVertexConsumer implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int color) {
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            return this;
        }
    }
}
