// Replaces physx-jni's PxJointLimitCone: the swing cone (half angles about the joint's Y and Z
// axes, in radians) and the spring that softens it, held in fields.
package physx.extensions;

import physx.NativeObject;

public class PxJointLimitCone extends NativeObject {
    public static final int SIZEOF = 28;

    final float yAngle;
    final float zAngle;
    final float stiffness;
    final float damping;

    PxJointLimitCone(float yAngle, float zAngle, float stiffness, float damping) {
        this.yAngle = yAngle;
        this.zAngle = zAngle;
        this.stiffness = stiffness;
        this.damping = damping;
    }

    public static <T> PxJointLimitCone createAt(T allocator, Allocator<T> alloc,
                                                float yAngle, float zAngle, PxSpring spring) {
        reserve(allocator, alloc, SIZEOF);
        return new PxJointLimitCone(yAngle, zAngle, spring.stiffness, spring.damping);
    }
}
