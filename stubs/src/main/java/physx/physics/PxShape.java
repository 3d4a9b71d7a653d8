// Replaces physx-jni's PxShape. It holds the collision box of its geometry (every geometry is a box
// here, see PxGeometry), the material, the flags, the local pose and the filter data. The ode4j
// geom is made by the actor when it enters a scene, so a local pose set after that takes effect
// only the next time the actor is added; the filter data is read at every step.
package physx.physics;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.geometry.PxGeometry;

public class PxShape {
    final float[] boxCenter;
    final float[] boxHalfExtents;
    final PxMaterial material;
    final boolean simulation;
    PxTransform localPose = new PxTransform(new PxVec3(0f, 0f, 0f), new PxQuat(0f, 0f, 0f, 1f));
    PxFilterData filterData = new PxFilterData(0, 0, 0, 0);

    PxShape(PxGeometry geometry, PxMaterial material, PxShapeFlags flags) {
        this.boxCenter = geometry.boxCenter();
        this.boxHalfExtents = geometry.boxHalfExtents();
        this.material = material;
        this.simulation = (flags.flags & PxShapeFlagEnum.eSIMULATION_SHAPE.value) != 0;
    }

    public void setLocalPose(PxTransform pose) {
        localPose = new PxTransform(pose.getP(), pose.getQ());
    }

    public void setSimulationFilterData(PxFilterData data) {
        filterData = new PxFilterData(data.word0, data.word1, data.word2, data.word3);
    }

    /**
     * Frees nothing here. In PhysX, release drops a reference, and the shape is freed once nothing
     * holds it.
     */
    public void release() {
    }
}
