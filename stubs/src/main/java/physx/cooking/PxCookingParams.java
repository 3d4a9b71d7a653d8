// Replaces physx-jni's PxCookingParams. The replacement's cooking (a bounding box of the points,
// see PxTopLevelFunctions.CreateConvexMesh) has no knobs, so the settings are only stored.
package physx.cooking;

import physx.common.PxTolerancesScale;

public class PxCookingParams {
    private final PxTolerancesScale scale;
    private PxConvexMeshCookingTypeEnum convexMeshCookingType = PxConvexMeshCookingTypeEnum.eQUICKHULL;
    private boolean suppressTriangleMeshRemapTable;

    public PxCookingParams(PxTolerancesScale scale) {
        this.scale = scale;
    }

    public void setConvexMeshCookingType(PxConvexMeshCookingTypeEnum type) {
        this.convexMeshCookingType = type;
    }

    public void setSuppressTriangleMeshRemapTable(boolean suppress) {
        this.suppressTriangleMeshRemapTable = suppress;
    }

    public void destroy() {
    }
}
