// Replaces physx-jni's PxMaterial: friction and restitution read by the scene when it builds
// ode4j contacts (ode4j has a single friction coefficient, so the static one is only stored).
package physx.physics;

public class PxMaterial {
    final float staticFriction;
    final float dynamicFriction;
    final float restitution;

    PxMaterial(float staticFriction, float dynamicFriction, float restitution) {
        this.staticFriction = staticFriction;
        this.dynamicFriction = dynamicFriction;
        this.restitution = restitution;
    }

    /**
     * Frees nothing here. In PhysX, release drops the material's reference.
     */
    public void release() {
    }
}
