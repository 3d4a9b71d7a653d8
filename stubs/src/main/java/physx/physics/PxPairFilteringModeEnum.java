// Replaces physx-jni's PxPairFilteringModeEnum. Only stored: the replacement has no kinematic actors.
package physx.physics;

public enum PxPairFilteringModeEnum {
    eKILL
}
