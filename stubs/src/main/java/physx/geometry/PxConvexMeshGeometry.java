// Replaces physx-jni's PxConvexMeshGeometry: the mesh at unit scale, colliding as the box bounding
// its points (see PxConvexMesh).
package physx.geometry;

public class PxConvexMeshGeometry extends PxGeometry {
    public static final int SIZEOF = 40;

    private PxConvexMeshGeometry(PxConvexMesh mesh) {
        super(new float[] {
                (mesh.min[0] + mesh.max[0]) * 0.5f,
                (mesh.min[1] + mesh.max[1]) * 0.5f,
                (mesh.min[2] + mesh.max[2]) * 0.5f
        }, new float[] {
                (mesh.max[0] - mesh.min[0]) * 0.5f,
                (mesh.max[1] - mesh.min[1]) * 0.5f,
                (mesh.max[2] - mesh.min[2]) * 0.5f
        });
    }

    public static <T> PxConvexMeshGeometry createAt(T allocator, Allocator<T> alloc, PxConvexMesh mesh) {
        reserve(allocator, alloc, SIZEOF);
        return new PxConvexMeshGeometry(mesh);
    }
}
