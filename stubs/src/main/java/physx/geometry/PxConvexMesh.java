// Replaces physx-jni's PxConvexMesh. Simplification: the "cooked" mesh keeps only the axis-aligned
// box bounding its points (in the actor frame), and that box is what collides in ode4j; no hull
// is built. Nothing native is held, so release() frees nothing.
package physx.geometry;

public class PxConvexMesh {
    final float[] min;
    final float[] max;

    /** Made by PxTopLevelFunctions.CreateConvexMesh from the bounds of the points. */
    public PxConvexMesh(float[] min, float[] max) {
        this.min = min.clone();
        this.max = max.clone();
    }

    public void release() {
    }
}
