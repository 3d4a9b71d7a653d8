// Replaces physx-jni's PxSimulationFilterShader, only as the value DefaultFilterShader() returns.
// The filtering itself is fixed in PxScene (see PxFilterData).
package physx.physics;

public class PxSimulationFilterShader {
    /** Made by PxTopLevelFunctions.DefaultFilterShader. */
    public PxSimulationFilterShader() {
    }
}
