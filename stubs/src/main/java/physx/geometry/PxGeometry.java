// Replaces physx-jni's PxGeometry base. In this replacement every geometry collides as a box
// (an ode4j DBox), so a geometry is just that box: its centre and half extents in the shape frame.
package physx.geometry;

import physx.NativeObject;

public abstract class PxGeometry extends NativeObject {
    private final float[] center;
    private final float[] halfExtents;

    PxGeometry(float[] center, float[] halfExtents) {
        this.center = center.clone();
        this.halfExtents = halfExtents.clone();
    }

    /** Not a physx-jni member: centre of the collision box in the shape frame (x, y, z). */
    public float[] boxCenter() {
        return center.clone();
    }

    /** Not a physx-jni member: half extents of the collision box (x, y, z). */
    public float[] boxHalfExtents() {
        return halfExtents.clone();
    }
}
