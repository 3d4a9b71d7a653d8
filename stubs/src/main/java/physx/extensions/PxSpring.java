// Replaces physx-jni's PxSpring: stiffness and damping of a soft joint limit, held in fields.
package physx.extensions;

import physx.NativeObject;

public class PxSpring extends NativeObject {
    public static final int SIZEOF = 8;

    final float stiffness;
    final float damping;

    private PxSpring(float stiffness, float damping) {
        this.stiffness = stiffness;
        this.damping = damping;
    }

    public static <T> PxSpring createAt(T allocator, Allocator<T> alloc, float stiffness, float damping) {
        reserve(allocator, alloc, SIZEOF);
        return new PxSpring(stiffness, damping);
    }
}
