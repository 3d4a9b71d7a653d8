// Replaces physx-jni's PxD6AxisEnum: three linear axes and twist (about the joint frame's X axis),
// swing1 (about Y) and swing2 (about Z).
package physx.extensions;

public enum PxD6AxisEnum {
    eX,
    eY,
    eZ,
    eTWIST,
    eSWING1,
    eSWING2
}
