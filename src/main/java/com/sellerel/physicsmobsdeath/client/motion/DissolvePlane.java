/*
 * Immutable dissolve request whose axis vector is copied when built and again when read, so no
 * caller can change it; inactive() returns a disabled request with an x axis and a
 * negative-infinity front.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import org.joml.Vector3f;

/** Immutable dissolve request. */
public record DissolvePlane(boolean active, float progress, Vector3f axis, float front) {
    public DissolvePlane {
        axis = new Vector3f(axis);
    }

    public Vector3f axis() {
        return new Vector3f(axis);
    }

    public static DissolvePlane inactive() {
        return new DissolvePlane(false, 0f, new Vector3f(1f, 0f, 0f), Float.NEGATIVE_INFINITY);
    }
}
