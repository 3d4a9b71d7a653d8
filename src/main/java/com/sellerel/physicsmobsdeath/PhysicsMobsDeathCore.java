/*
 * Holds the mod identifier and the shared logger for the mod's code; the class cannot be
 * instantiated.
 */
package com.sellerel.physicsmobsdeath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PhysicsMobsDeathCore {
    public static final String MOD_ID = "physics_mobs_death";
    public static final Logger LOGGER = LoggerFactory.getLogger("Physics Mobs Death");

    private PhysicsMobsDeathCore() {
    }
}
