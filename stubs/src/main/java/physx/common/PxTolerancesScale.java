// Replaces physx-jni's PxTolerancesScale. The replacement always works in metres and seconds,
// so the scale carries no values.
package physx.common;

public class PxTolerancesScale {
    public void destroy() {
    }
}
