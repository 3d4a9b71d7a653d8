// Replaces physx-jni's PxSceneDesc. Only the gravity reaches ode4j (the world's gravity); the
// dispatcher, filter shader, solver type, filtering modes, query mode and flags are only stored.
package physx.physics;

import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxTolerancesScale;
import physx.common.PxVec3;

public class PxSceneDesc {
    private final PxTolerancesScale scale;
    private final PxSceneFlags flags = new PxSceneFlags();
    float gravityX;
    float gravityY;
    float gravityZ;
    private PxDefaultCpuDispatcher cpuDispatcher;
    private PxSimulationFilterShader filterShader;
    private PxSolverTypeEnum solverType;
    private PxPairFilteringModeEnum kineKineFilteringMode;
    private PxPairFilteringModeEnum staticKineFilteringMode;
    private PxSceneQueryUpdateModeEnum sceneQueryUpdateMode;

    public PxSceneDesc(PxTolerancesScale scale) {
        this.scale = scale;
    }

    public void setGravity(PxVec3 gravity) {
        gravityX = gravity.getX();
        gravityY = gravity.getY();
        gravityZ = gravity.getZ();
    }

    public void setCpuDispatcher(PxDefaultCpuDispatcher dispatcher) {
        this.cpuDispatcher = dispatcher;
    }

    public void setFilterShader(PxSimulationFilterShader shader) {
        this.filterShader = shader;
    }

    public void setSolverType(PxSolverTypeEnum type) {
        this.solverType = type;
    }

    public void setKineKineFilteringMode(PxPairFilteringModeEnum mode) {
        this.kineKineFilteringMode = mode;
    }

    public void setStaticKineFilteringMode(PxPairFilteringModeEnum mode) {
        this.staticKineFilteringMode = mode;
    }

    public void setSceneQueryUpdateMode(PxSceneQueryUpdateModeEnum mode) {
        this.sceneQueryUpdateMode = mode;
    }

    public PxSceneFlags getFlags() {
        return flags;
    }

    /**
     * Empty here. physx-jni's destroy frees the descriptor's native memory.
     */
    public void destroy() {
    }
}
