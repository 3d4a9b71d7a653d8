// Replaces physx-jni's PxSceneFlags: the raised flags are only stored (ode4j has no CCD, PCM or
// stabilisation switches).
package physx.physics;

import java.util.EnumSet;

public class PxSceneFlags {
    private final EnumSet<PxSceneFlagEnum> raised = EnumSet.noneOf(PxSceneFlagEnum.class);

    PxSceneFlags() {
    }

    public void raise(PxSceneFlagEnum flag) {
        raised.add(flag);
    }
}
