// Replaces physx-jni's PxConvexMeshCookingTypeEnum. Only stored: see PxTopLevelFunctions.CreateConvexMesh.
package physx.cooking;

public enum PxConvexMeshCookingTypeEnum {
    eQUICKHULL
}
