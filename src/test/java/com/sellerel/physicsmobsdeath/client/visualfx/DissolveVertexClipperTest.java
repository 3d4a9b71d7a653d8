/*
 * Checks DissolveVertexClipper wrapped around a buffer with the normal (0, 1, 0) and the value
 * 2.0. Four vertices at y = 1, 1.5, 3 and 4 go through it. The drawn tally shows one quad whose
 * lowest y is 2 and highest y is 4, so the two vertices under y = 2 were raised to that plane and
 * the two above it kept their height.
 */
package com.sellerel.physicsmobsdeath.client.visualfx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DissolveVertexClipperTest {
    @Test
    void verticesBehindTheFrontAreMovedOntoThePlaneAndTheRestPassUnchanged() {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        RenderType type = RenderTypes.entityCutoutNoCull(Identifier.withDefaultNamespace("clip.png"));
        VertexConsumer clipper = new DissolveVertexClipper(buffers.getBuffer(type), new Vector3f(0, 1, 0), 2.0f);

        clipper.addVertex(0, 1, 0).setColor(-1).setNormal(0, 1, 0);
        clipper.addVertex(3, 1.5f, 0);
        clipper.addVertex(0, 3, 0);
        clipper.addVertex(0, 4, 0);
        buffers.endBatch();

        MultiBufferSource.Tally tally = buffers.takeDrawn().get(type);
        assertEquals(1, tally.quads());
        assertEquals(2.0f, tally.minY());
        assertEquals(4.0f, tally.maxY());
    }
}
