/*
 * Draws death-physics corpses and their souls in camera-relative space. drawBodiesFrame walks the
 * orchestrator's visible corpses and emits each segment's cuboids at its blended frame. While a
 * corpse's dissolve plane is active, each piece's consumer is wrapped in a DissolveVertexClipper,
 * and flushing is left to the caller. drawSoulsFrame draws a tinted, translucent copy of each
 * corpse's captured figure through SoulRenderLayer and flushes that layer once per corpse, so it
 * needs an immediate BufferSource.
 */
package com.sellerel.physicsmobsdeath.client.visualfx;

import com.sellerel.physicsmobsdeath.client.CorpseMotionOrchestrator;
import com.sellerel.physicsmobsdeath.client.motion.DissolvePlane;
import com.sellerel.physicsmobsdeath.client.motion.MotionFrame;
import com.sellerel.physicsmobsdeath.client.motion.NativeBodyHandle;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;
import com.sellerel.physicsmobsdeath.client.rigplan.SegmentAppearance;
import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.snapshot.PartVisualSnapshot;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Draws both corpses and spirits for the current render frame. */
public final class CorpseEffectRenderer {
    /**
     * RGB channels of the soul tint; drawSoul packs them under a per-corpse alpha into one ARGB
     * color.
     */
    private static final int SPIRIT_RED = 0x40;
    private static final int SPIRIT_GREEN = 0xb0;
    private static final int SPIRIT_BLUE = 0xff;

    private CorpseEffectRenderer() {
    }

    /**
     * Draws every visible corpse at the orchestrator's interpolation fraction. Nothing is flushed
     * here, so the caller must end the batch.
     */
    public static void drawBodiesFrame(
        CorpseMotionOrchestrator orchestrator,
        ClientLevel level,
        Vec3 cameraPosition,
        MultiBufferSource buffers
    ) {
        // Any missing input skips the whole frame without drawing anything.
        if (orchestrator == null || level == null || cameraPosition == null || buffers == null) {
            return;
        }
        // The interpolation fraction is passed on as the partial tick for both the dissolve plane
        // and the blended segment frames.
        float alpha = orchestrator.interpolationFraction();
        for (SimulatedCorpse corpse : orchestrator.visibleCorpses()) {
            drawCorpse(corpse, alpha, cameraPosition, buffers, level);
        }
    }

    public static void drawSoulsFrame(
        CorpseMotionOrchestrator orchestrator,
        Vec3 cameraPosition,
        MultiBufferSource buffers
    ) {
        // A plain MultiBufferSource is rejected because drawSoul ends its layer's batch itself,
        // which needs a BufferSource; with any other source no souls are drawn.
        if (orchestrator == null
            || cameraPosition == null
            || !(buffers instanceof MultiBufferSource.BufferSource immediate)) {
            return;
        }
        for (SimulatedCorpse corpse : orchestrator.visibleCorpses()) {
            drawSoul(corpse, cameraPosition, immediate);
        }
    }

    private static void drawCorpse(
        SimulatedCorpse corpse,
        float partialTick,
        Vec3 cameraPosition,
        MultiBufferSource buffers,
        ClientLevel level
    ) {
        DissolvePlane dissolution = corpse.currentDissolvePlane(partialTick);
        Vector3f axis = dissolution.axis();
        // Dot product of the plane axis with the camera position. Vertices are emitted relative to
        // the camera, so the world plane axis·p = front becomes axis·(p - camera) = front -
        // cameraDistance. For example, axis (0,1,0), front 70 and camera y 64 give an offset of 6
        // for the clipper.
        float cameraDistance = (float) (axis.x * cameraPosition.x
            + axis.y * cameraPosition.y
            + axis.z * cameraPosition.z);
        List<MotionFrame> frames = corpse.blendedSegmentFrames(partialTick);
        for (NativeBodyHandle piece : corpse.segments()) {
            // Frames are looked up by each segment definition's index, so the blended list must
            // hold an entry for every segment index.
            MotionFrame frame = frames.get(piece.definition().index());
            Vector3f position = frame.position();
            // Light is sampled once per segment, at the block containing its position, and shared
            // by all of that segment's pieces.
            int light = LevelRenderer.getLightCoords(
                level,
                BlockPos.containing(position.x, position.y, position.z)
            );
            for (SegmentAppearance appearance : piece.definition().renderPieces()) {
                VertexConsumer consumer = buffers.getBuffer(appearance.renderLayer());
                // The wrapper is built per piece because each piece asks for the buffer of its own
                // render layer.
                if (dissolution.active()) {
                    consumer = new DissolveVertexClipper(
                        consumer,
                        axis,
                        dissolution.front() - cameraDistance
                    );
                }
                // A fresh stack per piece, built in this order: move to the segment's
                // camera-relative position, apply the segment rotation, then the piece's
                // body-local matrix. This places the cuboids in body space before the body is
                // rotated and moved.
                PoseStack transform = new PoseStack();
                transform.translate(
                    position.x - cameraPosition.x,
                    position.y - cameraPosition.y,
                    position.z - cameraPosition.z
                );
                transform.mulPose(frame.rotation());
                transform.mulPose(appearance.bodyLocalMatrix());
                for (ModelPart.Cube cube : appearance.cuboids()) {
                    cube.compile(
                        transform.last(),
                        consumer,
                        light,
                        OverlayTexture.NO_OVERLAY,
                        appearance.color()
                    );
                }
            }
        }
    }

    private static void drawSoul(
        SimulatedCorpse corpse,
        Vec3 cameraPosition,
        MultiBufferSource.BufferSource buffers
    ) {
        float opacity = corpse.soulOpacity();
        // Near-zero opacity skips the corpse entirely, including its buffer request and batch
        // flush.
        if (opacity <= 0.001F) {
            return;
        }

        EntityVisualSnapshot figure = corpse.figurePlan().visualSnapshot();
        RenderType layer = SoulRenderLayer.throughClouds(figure.baseTexture());
        VertexConsumer consumer = buffers.getBuffer(layer);
        // Opacity maps to an 8-bit alpha. For example, 0.5 rounds 127.5 to 128, giving color
        // 0x8040B0FF; the clamp keeps opacity above 1 or below 0 inside 0..255.
        int alpha = Math.clamp(Math.round(opacity * 255.0F), 0, 255);
        int soulColor = (alpha << 24) | (SPIRIT_RED << 16) | (SPIRIT_GREEN << 8) | SPIRIT_BLUE;
        float verticalOffset = corpse.soulVerticalOffset();
        Vector3f origin = corpse.soulOriginOffset();

        for (PartVisualSnapshot piece : figure.parts()) {
            // Only parts in the figure's own render layer are drawn, because every part here goes
            // into the one layer built from the figure's base texture.
            if (!piece.renderLayer().equals(figure.renderLayer())) {
                continue;
            }
            PoseStack transform = new PoseStack();
            transform.translate(
                origin.x - cameraPosition.x,
                origin.y + verticalOffset - cameraPosition.y,
                origin.z - cameraPosition.z
            );
            transform.mulPose(piece.worldMatrix());
            for (ModelPart.Cube cube : piece.cuboids()) {
                // A fixed light value is used here instead of sampling the level as corpse bodies
                // do.
                cube.compile(
                    transform.last(),
                    consumer,
                    15728880,
                    OverlayTexture.NO_OVERLAY,
                    soulColor
                );
            }
        }
        // Flushing per corpse submits this soul before the next corpse requests a layer, which may
        // be a different cached layer for another texture.
        buffers.endBatch(layer);
    }
}
