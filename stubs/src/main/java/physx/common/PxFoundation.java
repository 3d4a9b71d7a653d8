// Replaces physx-jni's PxFoundation: holds the error callback it was created with; ode4j needs
// no foundation object, so release() has nothing to free.
package physx.common;

public class PxFoundation {
    private final PxErrorCallbackImpl errorCallback;

    /** Made by PxTopLevelFunctions.CreateFoundation. */
    public PxFoundation(PxErrorCallbackImpl errorCallback) {
        this.errorCallback = errorCallback;
    }

    /** Not a physx-jni member: where PxTopLevelFunctions reports errors. */
    public PxErrorCallbackImpl errorCallback() {
        return errorCallback;
    }

    public void release() {
    }
}
