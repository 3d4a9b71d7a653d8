// Replaces physx-jni's PxTopLevelFunctions: the factories, handing the physics to ode4j (see the
// classes they return). Simplification in CreateConvexMesh: no hull is cooked, the mesh keeps the
// axis-aligned box bounding its points (in the actor frame), which is what collides.
package physx;

import physx.common.PxDefaultAllocator;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxErrorCallbackImpl;
import physx.common.PxErrorCodeEnum;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.cooking.PxConvexMeshDesc;
import physx.cooking.PxCookingParams;
import physx.extensions.PxD6Joint;
import physx.geometry.PxConvexMesh;
import physx.physics.PxPhysics;
import physx.physics.PxRigidDynamic;
import physx.physics.PxSimulationFilterShader;

public final class PxTopLevelFunctions {
    /** Version code of this replacement; CreateFoundation and CreatePhysics accept only this one. */
    private static final int PHYSICS_VERSION = 0x05000000;
    private static PxFoundation foundation;

    private PxTopLevelFunctions() {
    }

    public static int getPHYSICS_VERSION() {
        return PHYSICS_VERSION;
    }

    public static PxFoundation CreateFoundation(int version, PxDefaultAllocator allocator,
                                                PxErrorCallbackImpl errorCallback) {
        if (version != PHYSICS_VERSION) {
            errorCallback.reportError(PxErrorCodeEnum.eINVALID_PARAMETER,
                    "Wrong version code " + Integer.toHexString(version), "PxTopLevelFunctions", 0);
            return null;
        }
        // A second call replaces the stored foundation; PhysX allows one foundation per process
        // and returns null for another.
        foundation = new PxFoundation(errorCallback);
        return foundation;
    }

    public static PxPhysics CreatePhysics(int version, PxFoundation foundation, PxTolerancesScale scale) {
        if (version != PHYSICS_VERSION) {
            foundation.errorCallback().reportError(PxErrorCodeEnum.eINVALID_PARAMETER,
                    "Wrong version code " + Integer.toHexString(version), "PxTopLevelFunctions", 0);
            return null;
        }
        return new PxPhysics(foundation, scale);
    }

    /** ode4j steps on the calling thread; the thread count is only stored. */
    public static PxDefaultCpuDispatcher DefaultCpuDispatcherCreate(int numThreads) {
        return new PxDefaultCpuDispatcher(numThreads);
    }

    public static PxSimulationFilterShader DefaultFilterShader() {
        return new PxSimulationFilterShader();
    }

    /**
     * Bounds the first count points of the descriptor; null (with an error report) when there are
     * fewer than four, one is not finite, or the box has no volume.
     */
    public static PxConvexMesh CreateConvexMesh(PxCookingParams params, PxConvexMeshDesc descriptor) {
        PxVec3[] points = descriptor.getPoints().getData();
        int count = Math.min(descriptor.getPoints().getCount(), points.length);
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        boolean valid = count >= 4;
        for (int i = 0; i < count && valid; i++) {
            float[] p = {points[i].getX(), points[i].getY(), points[i].getZ()};
            for (int axis = 0; axis < 3; axis++) {
                valid &= Float.isFinite(p[axis]);
                min[axis] = Math.min(min[axis], p[axis]);
                max[axis] = Math.max(max[axis], p[axis]);
            }
        }
        valid = valid && max[0] > min[0] && max[1] > min[1] && max[2] > min[2];
        if (!valid) {
            if (foundation != null) {
                foundation.errorCallback().reportError(PxErrorCodeEnum.eINVALID_PARAMETER,
                        "Convex mesh points are degenerate or fewer than four", "PxTopLevelFunctions", 0);
            }
            return null;
        }
        return new PxConvexMesh(min, max);
    }

    /** Simplification: both actors must be dynamic. */
    public static PxD6Joint D6JointCreate(PxPhysics physics, PxRigidDynamic actor0, PxTransform localPose0,
                                          PxRigidDynamic actor1, PxTransform localPose1) {
        return new PxD6Joint(actor0, localPose0, actor1, localPose1);
    }
}
