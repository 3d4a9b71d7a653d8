// Replaces physx-jni's PxRigidBodyExt. updateMassAndInertia gives the actor density x volume of its
// shapes' collision boxes; the mass stays centred on the actor origin (see PxRigidDynamic).
package physx.extensions;

import physx.physics.PxRigidDynamic;

public final class PxRigidBodyExt {
    private PxRigidBodyExt() {
    }

    public static boolean updateMassAndInertia(PxRigidDynamic actor, float density) {
        return actor.updateMassAndInertia(density);
    }
}
