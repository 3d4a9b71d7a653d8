// Replaces physx-jni's PxPhysics: the factory for materials, scenes, actors and shapes. The
// objects it makes own their ode4j parts (see PxScene and the actor classes), so release() has
// nothing of its own to free.
package physx.physics;

import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.common.PxTransform;
import physx.geometry.PxGeometry;

public class PxPhysics {
    private final PxFoundation foundation;
    private final PxTolerancesScale scale;

    /** Made by PxTopLevelFunctions.CreatePhysics. */
    public PxPhysics(PxFoundation foundation, PxTolerancesScale scale) {
        this.foundation = foundation;
        this.scale = scale;
    }

    public PxMaterial createMaterial(float staticFriction, float dynamicFriction, float restitution) {
        return new PxMaterial(staticFriction, dynamicFriction, restitution);
    }

    public PxScene createScene(PxSceneDesc descriptor) {
        return new PxScene(descriptor);
    }

    public PxRigidDynamic createRigidDynamic(PxTransform pose) {
        return new PxRigidDynamic(pose);
    }

    public PxRigidStatic createRigidStatic(PxTransform pose) {
        return new PxRigidStatic(pose);
    }

    /** Every shape is exclusive to one actor here, so isExclusive is not used. */
    public PxShape createShape(PxGeometry geometry, PxMaterial material, boolean isExclusive, PxShapeFlags flags) {
        return new PxShape(geometry, material, flags);
    }

    public void release() {
    }
}
