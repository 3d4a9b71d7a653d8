// Replaces physx-jni's PxConvexFlags: a bit set of PxConvexFlagEnum values, only stored (the
// replacement's cooking has no options).
package physx.cooking;

import physx.NativeObject;

public class PxConvexFlags extends NativeObject {
    public static final int SIZEOF = 2;

    private final short flags;

    private PxConvexFlags(short flags) {
        this.flags = flags;
    }

    public static <T> PxConvexFlags createAt(T allocator, Allocator<T> alloc, short flags) {
        reserve(allocator, alloc, SIZEOF);
        return new PxConvexFlags(flags);
    }
}
