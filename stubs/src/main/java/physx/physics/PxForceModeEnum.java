// Replaces physx-jni's PxForceModeEnum. Accelerations are applied as mass x acceleration forces.
package physx.physics;

public enum PxForceModeEnum {
    eACCELERATION
}
