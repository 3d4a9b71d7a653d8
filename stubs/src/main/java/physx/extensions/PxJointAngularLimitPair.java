// Replaces physx-jni's PxJointAngularLimitPair: the twist range (radians) and the spring that
// softens it, held in fields.
package physx.extensions;

import physx.NativeObject;

public class PxJointAngularLimitPair extends NativeObject {
    public static final int SIZEOF = 28;

    /**
     * Unlike the PhysX limit, this stub keeps no restitution or bounce threshold, only bounds and
     * spring.
     */
    final float lower;
    final float upper;
    final float stiffness;
    final float damping;

    PxJointAngularLimitPair(float lower, float upper, float stiffness, float damping) {
        this.lower = lower;
        this.upper = upper;
        this.stiffness = stiffness;
        this.damping = damping;
    }

    public static <T> PxJointAngularLimitPair createAt(T allocator, Allocator<T> alloc,
                                                       float lower, float upper, PxSpring spring) {
        reserve(allocator, alloc, SIZEOF);
        return new PxJointAngularLimitPair(lower, upper, spring.stiffness, spring.damping);
    }
}
