// Replaces physx-jni's PxConvexMeshDesc: the points and flags to cook, held in fields (the
// flags are only stored).
package physx.cooking;

import physx.NativeObject;
import physx.common.PxBoundedData;

public class PxConvexMeshDesc extends NativeObject {
    public static final int SIZEOF = 56;

    private PxBoundedData points;
    private PxConvexFlags flags;

    public static <T> PxConvexMeshDesc createAt(T allocator, Allocator<T> alloc) {
        reserve(allocator, alloc, SIZEOF);
        return new PxConvexMeshDesc();
    }

    public void setPoints(PxBoundedData points) {
        this.points = points;
    }

    public void setFlags(PxConvexFlags flags) {
        this.flags = flags;
    }

    public PxBoundedData getPoints() {
        return points;
    }
}
