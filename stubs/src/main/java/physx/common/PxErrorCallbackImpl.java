// Replaces physx-jni's PxErrorCallbackImpl: subclass it and override reportError. The replacement
// reports through it only from PxTopLevelFunctions (version mismatch, failed hull cooking).
package physx.common;

public class PxErrorCallbackImpl {
    public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
    }

    public void destroy() {
    }
}
