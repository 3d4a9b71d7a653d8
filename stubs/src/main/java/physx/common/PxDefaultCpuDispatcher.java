// Replaces physx-jni's PxDefaultCpuDispatcher. ode4j steps on the calling thread, so the thread
// count is only stored.
package physx.common;

public class PxDefaultCpuDispatcher {
    private final int threads;

    /** Made by PxTopLevelFunctions.DefaultCpuDispatcherCreate. */
    public PxDefaultCpuDispatcher(int threads) {
        this.threads = threads;
    }

    public void destroy() {
    }
}
