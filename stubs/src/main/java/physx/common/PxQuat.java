// Replaces physx-jni's PxQuat: a plain Java value in PhysX order (x, y, z, w); createAt takes the
// struct's bytes from the given allocator but the numbers live in fields. (ode4j's DQuaternion is
// ordered (w, x, y, z); the conversions are in the actor and joint classes.)
package physx.common;

import physx.NativeObject;

public class PxQuat extends NativeObject {
    public static final int SIZEOF = 16;

    /**
     * These are final and have no setters, unlike physx-jni's PxQuat, whose x, y, z and w can be
     * set.
     */
    private final float x;
    private final float y;
    private final float z;
    private final float w;

    public PxQuat(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public static <T> PxQuat createAt(T allocator, Allocator<T> alloc, float x, float y, float z, float w) {
        reserve(allocator, alloc, SIZEOF);
        return new PxQuat(x, y, z, w);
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

    public float getW() {
        return w;
    }
}
