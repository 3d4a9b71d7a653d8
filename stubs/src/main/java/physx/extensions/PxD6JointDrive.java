// Replaces physx-jni's PxD6JointDrive: stiffness, damping, force limit and acceleration mode,
// held in fields (the joint copies them in setDrive).
package physx.extensions;

public class PxD6JointDrive {
    final float stiffness;
    final float damping;
    final float forceLimit;
    final boolean isAcceleration;

    public PxD6JointDrive(float stiffness, float damping, float forceLimit, boolean isAcceleration) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.forceLimit = forceLimit;
        this.isAcceleration = isAcceleration;
    }

    public void destroy() {
    }
}
