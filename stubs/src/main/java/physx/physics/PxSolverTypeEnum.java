// Replaces physx-jni's PxSolverTypeEnum. Only stored: ode4j's quickStep is the solver.
package physx.physics;

public enum PxSolverTypeEnum {
    eTGS
}
