// Replaces physx-jni's Loader. There are no native libraries to load: the physics runs on ode4j,
// so load() only initialises ode4j, once per process.
package de.fabmax.physxjni;

import org.ode4j.ode.OdeHelper;

public final class Loader {
    private static boolean loaded;

    private Loader() {
    }

    public static synchronized void load() {
        if (!loaded) {
            OdeHelper.initODE2(0);
            loaded = true;
        }
    }
}
