// Replaces physx-jni's PxVec3: a plain Java value (x, y, z); createAt takes SIZEOF bytes from the
// given allocator but the numbers live in fields.
package physx.common;

import physx.NativeObject;

public class PxVec3 extends NativeObject {
    public static final int SIZEOF = 12;

    /**
     * These are final and have no setters, unlike physx-jni's PxVec3, whose x, y and z can be set.
     */
    private final float x;
    private final float y;
    private final float z;

    public PxVec3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static <T> PxVec3 createAt(T allocator, Allocator<T> alloc, float x, float y, float z) {
        reserve(allocator, alloc, SIZEOF);
        return new PxVec3(x, y, z);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
