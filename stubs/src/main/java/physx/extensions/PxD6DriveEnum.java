// Replaces physx-jni's PxD6DriveEnum, with the one drive the replacement implements.
package physx.extensions;

public enum PxD6DriveEnum {
    eSLERP
}
