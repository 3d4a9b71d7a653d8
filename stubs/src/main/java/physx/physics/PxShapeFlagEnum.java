// Replaces physx-jni's PxShapeFlagEnum, each flag with its bit in value. Only shapes with
// eSIMULATION_SHAPE collide; eSCENE_QUERY_SHAPE is only stored (no scene queries here).
package physx.physics;

public enum PxShapeFlagEnum {
    eSIMULATION_SHAPE(1),
    eSCENE_QUERY_SHAPE(1 << 1);

    public final int value;

    PxShapeFlagEnum(int value) {
        this.value = value;
    }
}
