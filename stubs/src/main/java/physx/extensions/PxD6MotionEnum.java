// Replaces physx-jni's PxD6MotionEnum. See PxD6Joint for how each motion is realised in ode4j.
package physx.extensions;

public enum PxD6MotionEnum {
    eLOCKED,
    eLIMITED,
    eFREE
}
