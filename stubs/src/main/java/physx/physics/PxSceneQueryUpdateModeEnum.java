// Replaces physx-jni's PxSceneQueryUpdateModeEnum. Only stored: the replacement has no scene queries.
package physx.physics;

public enum PxSceneQueryUpdateModeEnum {
    eBUILD_DISABLED_COMMIT_DISABLED
}
