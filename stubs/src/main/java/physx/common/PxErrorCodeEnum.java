// Replaces physx-jni's PxErrorCodeEnum, with the codes this replacement reports.
package physx.common;

public enum PxErrorCodeEnum {
    eINVALID_PARAMETER,
    eINVALID_OPERATION
}
