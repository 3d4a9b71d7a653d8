/*
 * Joint between two segments, given by index, at a world-space anchor; the vector is copied in and
 * copied on each read.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import org.joml.Vector3f;

public record LinkDefinition(
    int parentSegmentIndex,
    int childSegmentIndex,
    Vector3f worldAnchor
) {
    public LinkDefinition {
        worldAnchor = new Vector3f(worldAnchor);
    }

    @Override
    public Vector3f worldAnchor() {
        return new Vector3f(worldAnchor);
    }
}
