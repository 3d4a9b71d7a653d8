// Replaces physx-jni's PxDefaultAllocator. ode4j allocates on the Java heap, so this only exists
// to be passed to CreateFoundation and destroyed.
package physx.common;

public class PxDefaultAllocator {
    public void destroy() {
    }
}
