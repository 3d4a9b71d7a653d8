// Replaces physx-jni's PxRigidBodyFlagEnum. Only stored: ode4j has no continuous collision detection.
package physx.physics;

public enum PxRigidBodyFlagEnum {
    eENABLE_CCD
}
