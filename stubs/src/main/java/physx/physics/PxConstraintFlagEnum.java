// Replaces physx-jni's PxConstraintFlagEnum. eCOLLISION_ENABLED decides whether two joined bodies collide.
package physx.physics;

public enum PxConstraintFlagEnum {
    eCOLLISION_ENABLED
}
