// Replaces physx-jni's PxSceneFlagEnum. Only stored (see PxSceneFlags).
package physx.physics;

public enum PxSceneFlagEnum {
    eEXCLUDE_KINEMATICS_FROM_ACTIVE_ACTORS,
    eENABLE_CCD,
    eENABLE_STABILIZATION,
    eENABLE_PCM,
    eENABLE_FRICTION_EVERY_ITERATION
}
