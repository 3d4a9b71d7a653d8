// Replaces physx-jni's PxArray_PxVec3: a growable list of points in Java. begin() hands out the
// points as a Java array (what PxBoundedData.setData takes here), not a native pointer.
package physx.support;

import java.util.ArrayList;
import java.util.List;

import physx.common.PxVec3;

/**
 * Stores copies of pushed points; destroy only clears them and leaves the list usable, unlike
 * physx-jni, where it frees the native array.
 */
public class PxArray_PxVec3 {
    private final List<PxVec3> points = new ArrayList<>();

    public void pushBack(PxVec3 point) {
        points.add(new PxVec3(point.getX(), point.getY(), point.getZ()));
    }

    public int size() {
        return points.size();
    }

    public PxVec3[] begin() {
        return points.toArray(new PxVec3[0]);
    }

    public void destroy() {
        points.clear();
    }
}
