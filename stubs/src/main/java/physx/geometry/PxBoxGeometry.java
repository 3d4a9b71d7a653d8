// Replaces physx-jni's PxBoxGeometry: a box given by its half extents, centred on the shape frame.
package physx.geometry;

public class PxBoxGeometry extends PxGeometry {
    public static final int SIZEOF = 16;

    private PxBoxGeometry(float hx, float hy, float hz) {
        super(new float[3], new float[] {hx, hy, hz});
    }

    public static <T> PxBoxGeometry createAt(T allocator, Allocator<T> alloc, float hx, float hy, float hz) {
        reserve(allocator, alloc, SIZEOF);
        return new PxBoxGeometry(hx, hy, hz);
    }
}
