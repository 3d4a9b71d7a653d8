/*
 * Wraps a vertex consumer and rewrites only vertex positions: each addVertex is projected on a
 * fixed axis, and a vertex short of the threshold is slid along the axis up to it before being
 * passed on. Colour, texture, light, normal and line-width calls reach the delegate untouched, and
 * every setter returns the clipper, so a chained vertex keeps going through it.
 */
package com.sellerel.physicsmobsdeath.client.visualfx;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Vector3f;

/**
 * Collapses the burnt side of a dissolving corpse into the burn front. Vertices arrive relative to
 * the camera, as does the threshold; every call other than addVertex goes straight through.
 */
final class DissolveVertexClipper implements VertexConsumer {
    private final VertexConsumer delegate;
    private final Vector3f axis;
    private final float threshold;

    DissolveVertexClipper(VertexConsumer delegate, Vector3f axis, float threshold) {
        this.delegate = delegate;
        // Copied, so a later change to the caller's vector does not move the plane.
        this.axis = new Vector3f(axis);
        this.threshold = threshold;
    }

    /**
     * A vertex whose projection on the axis is below the threshold has been passed by the front.
     * It is moved along the axis onto the plane: with axis (1, 0, 0) and threshold 2, (0.5, 1, 3)
     * becomes (2, 1, 3). Vertices on or past the plane are unchanged.
     */
    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // How far the vertex falls short of the plane along the axis; the move below lands it
        // exactly on the plane only when the axis has unit length.
        float behind = threshold - (axis.x * x + axis.y * y + axis.z * z);
        if (behind > 0.0F) {
            x += axis.x * behind;
            y += axis.y * behind;
            z += axis.z * behind;
        }
        delegate.addVertex(x, y, z);
        // Returning this rather than the delegate keeps the next chained call, and the next
        // vertex, inside the clipper.
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        delegate.setColor(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        delegate.setUv(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        delegate.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        delegate.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        delegate.setNormal(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int color) {
        delegate.setColor(color);
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        delegate.setLineWidth(width);
        return this;
    }
}
