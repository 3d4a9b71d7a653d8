// Replaces physx-jni's PxShapeFlags: a bit set of PxShapeFlagEnum values, held in a field.
package physx.physics;

import physx.NativeObject;

public class PxShapeFlags extends NativeObject {
    public static final int SIZEOF = 1;

    final byte flags;

    private PxShapeFlags(byte flags) {
        this.flags = flags;
    }

    public static <T> PxShapeFlags createAt(T allocator, Allocator<T> alloc, byte flags) {
        reserve(allocator, alloc, SIZEOF);
        return new PxShapeFlags(flags);
    }
}
