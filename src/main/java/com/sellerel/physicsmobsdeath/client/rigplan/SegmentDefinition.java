/*
 * Starting state of one rigid segment: its identity, source part, pose, joint pivot, collision
 * points, render pieces and volume.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record SegmentDefinition(
    int index,
    String segmentLabel,
    SegmentIdentity tag,
    ModelPart sourcePart,
    Vector3f initialPosition,
    Quaternionf initialRotation,
    Vector3f jointPivotWorld,
    List<Vector3f> collisionVertices,
    List<SegmentAppearance> renderPieces,
    float sourceVolume
) {
    /**
     * Vectors and the rotation are copied, so later changes to the caller's objects do not reach
     * the record; the rotation is also normalized, so a slightly drifted quaternion is stored at
     * unit length. Collision vertices are copied one by one into an unmodifiable list.
     */
    public SegmentDefinition {
        initialPosition = new Vector3f(initialPosition);
        initialRotation = new Quaternionf(initialRotation).normalize();
        jointPivotWorld = new Vector3f(jointPivotWorld);
        collisionVertices = collisionVertices.stream().map(Vector3f::new).toList();
        renderPieces = List.copyOf(renderPieces);
    }

    @Override
    public Vector3f initialPosition() {
        return new Vector3f(initialPosition);
    }

    @Override
    public Quaternionf initialRotation() {
        return new Quaternionf(initialRotation);
    }

    @Override
    public Vector3f jointPivotWorld() {
        return new Vector3f(jointPivotWorld);
    }
}
