// Replaces physx-jni's PxTransform: a position and a rotation held as Java values (copied in, so
// a transform outlives the stack frame its parts came from).
package physx.common;

import physx.NativeObject;

public class PxTransform extends NativeObject {
    public static final int SIZEOF = 28;

    /**
     * These are final and have no setters, unlike physx-jni's PxTransform, whose p and q can be
     * set.
     */
    private final PxVec3 p;
    private final PxQuat q;

    public PxTransform(PxVec3 p, PxQuat q) {
        this.p = new PxVec3(p.getX(), p.getY(), p.getZ());
        this.q = new PxQuat(q.getX(), q.getY(), q.getZ(), q.getW());
    }

    public static <T> PxTransform createAt(T allocator, Allocator<T> alloc, PxVec3 p, PxQuat q) {
        reserve(allocator, alloc, SIZEOF);
        return new PxTransform(p, q);
    }

    public PxVec3 getP() {
        return p;
    }

    public PxQuat getQ() {
        return q;
    }
}
