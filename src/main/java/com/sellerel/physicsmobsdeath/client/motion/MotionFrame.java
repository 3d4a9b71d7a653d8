/*
 * Immutable pose that pairs a position with a rotation, copying both on construction and on read
 * so shared JOML objects cannot alter it. interpolate blends two poses for rendering, and
 * alignChildAnchor moves a child pose so its joint anchor meets its parent's.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Interpolation-friendly pose sampled from one PhysX actor. */
public record MotionFrame(Vector3f position, Quaternionf rotation) {
    public MotionFrame {
        position = new Vector3f(position);
        // Rotations are normalized on entry, so every stored quaternion has unit length.
        rotation = new Quaternionf(rotation).normalize();
    }

    public Vector3f position() {
        return new Vector3f(position);
    }

    public Quaternionf rotation() {
        return new Quaternionf(rotation);
    }

    public static MotionFrame interpolate(MotionFrame previous, MotionFrame current, float alpha) {
        // Alpha is clamped to [0, 1] so the result never extrapolates; position is lerped and
        // rotation slerped, and alpha 0.5 gives the midway pose.
        float clamped = Math.max(0f, Math.min(1f, alpha));
        Vector3f interpolatedPosition = previous.position.lerp(current.position, clamped, new Vector3f());
        Quaternionf interpolatedRotation = previous.rotation.slerp(current.rotation, clamped, new Quaternionf())
                .normalize();
        return new MotionFrame(interpolatedPosition, interpolatedRotation);
    }

    /**
     * Translate a child frame so {@code childLocalAnchor} exactly touches the parent anchor.  Rotation is left
     * untouched.
     */
    public static MotionFrame alignChildAnchor(MotionFrame parent, Vector3f parentLocalAnchor,
                                               MotionFrame child, Vector3f childLocalAnchor) {
        Vector3f parentWorld = parent.rotation.transform(new Vector3f(parentLocalAnchor)).add(parent.position);
        Vector3f childWorld = child.rotation.transform(new Vector3f(childLocalAnchor)).add(child.position);
        // The shift is the parent anchor minus the child anchor in world space; e.g. anchors at
        // (1, 2, 0) and (1, 1.5, 0) move the child up by 0.5.
        Vector3f correctedPosition = child.position.add(parentWorld.sub(childWorld, new Vector3f()), new Vector3f());
        return new MotionFrame(correctedPosition, child.rotation);
    }
}
