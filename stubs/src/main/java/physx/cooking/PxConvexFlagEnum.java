// Replaces physx-jni's PxConvexFlagEnum: the flags the mod combines, each with its bit in value.
package physx.cooking;

public enum PxConvexFlagEnum {
    eCOMPUTE_CONVEX(1),
    eFAST_INERTIA_COMPUTATION(1 << 1);

    public final int value;

    PxConvexFlagEnum(int value) {
        this.value = value;
    }
}
