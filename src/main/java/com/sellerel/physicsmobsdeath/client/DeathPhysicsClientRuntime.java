/*
 * Installs the corpse-physics client once: it loads tuning, builds the orchestrator over a native
 * engine context, and registers frame, world-render, late-render and shutdown handlers through the
 * loader adapter. Each handler reads the volatile orchestrator once and does nothing when it is
 * null. A Throwable from simulation or rendering calls disableAfterFailure, which nulls and closes
 * the orchestrator for the rest of the session. shutdown closes it and clears installed so install
 * can run again; all three entry points synchronize on the class.
 */
package com.sellerel.physicsmobsdeath.client;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.sellerel.physicsmobsdeath.client.motion.NativeEngineContext;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;
import com.sellerel.physicsmobsdeath.client.visualfx.CorpseEffectRenderer;
import com.sellerel.physicsmobsdeath.platform.ClientLoaderAdapter;

import java.util.Objects;

public final class DeathPhysicsClientRuntime {
    /**
     * Volatile so handlers see a null set by shutdown or disableAfterFailure without locking.
     */
    private static volatile CorpseMotionOrchestrator orchestrator;
    /**
     * Read and written only inside synchronized methods.
     */
    private static boolean installed;

    private DeathPhysicsClientRuntime() {
    }

    public static synchronized void install(ClientLoaderAdapter adapter) {
        Objects.requireNonNull(adapter, "adapter");
        if (installed) {
            PhysicsMobsDeathCore.LOGGER.warn("Client runtime is already installed; ignoring {}", adapter.loaderId());
            return;
        }
        // Set before config loading, so a disabled config or a failed engine start still blocks
        // later installs until shutdown.
        installed = true;

        MotionTuning config = MotionTuning.loadOrCreate(adapter.configurationDirectory());
        if (!config.enabled) {
            PhysicsMobsDeathCore.LOGGER.info("Physics Mobs Death is disabled in its configuration");
            return;
        }

        try {
            // Catching Throwable covers Errors as well as exceptions; the mod then stays inactive,
            // with no handlers registered.
            orchestrator = new CorpseMotionOrchestrator(config, new NativeEngineContext(config));
        } catch (Throwable throwable) {
            PhysicsMobsDeathCore.LOGGER.error("PhysX could not be initialized; corpse motion is disabled", throwable);
            orchestrator = null;
            return;
        }
        adapter.registerFrameHandler(client -> {
            // A single volatile read, so a concurrent reset to null cannot slip between the check
            // and the call.
            CorpseMotionOrchestrator active = orchestrator;
            if (active != null) {
                try {
                    active.advanceFrame(client);
                } catch (Throwable throwable) {
                    disableAfterFailure("simulation", throwable);
                }
            }
        });
        adapter.registerWorldRenderHandler((world, cameraPosition, consumers) -> {
            CorpseMotionOrchestrator active = orchestrator;
            if (active != null) {
                try {
                    CorpseEffectRenderer.drawBodiesFrame(active, world, cameraPosition, consumers);
                } catch (Throwable throwable) {
                    disableAfterFailure("rendering", throwable);
                }
            }
        });
        adapter.registerLateWorldRenderHandler((world, cameraPosition, consumers) -> {
            CorpseMotionOrchestrator active = orchestrator;
            if (active != null) {
                try {
                    CorpseEffectRenderer.drawSoulsFrame(active, cameraPosition, consumers);
                } catch (Throwable throwable) {
                    disableAfterFailure("late soul rendering", throwable);
                }
            }
        });
        adapter.registerShutdownHandler(DeathPhysicsClientRuntime::shutdown);
        PhysicsMobsDeathCore.LOGGER.info(
                "Physics Mobs Death common client initialized through {}", adapter.loaderId());
    }

    public static CorpseMotionOrchestrator orchestrator() {
        return orchestrator;
    }

    public static synchronized void shutdown() {
        CorpseMotionOrchestrator active = orchestrator;
        orchestrator = null;
        try {
            if (active != null) {
                active.close();
            }
        } catch (Throwable throwable) {
            PhysicsMobsDeathCore.LOGGER.error("Could not completely release the corpse physics runtime", throwable);
        } finally {
            // Cleared in finally so install can run again even if closing throws.
            installed = false;
        }
    }

    private static synchronized void disableAfterFailure(String phase, Throwable throwable) {
        CorpseMotionOrchestrator failed = orchestrator;
        // Only the first failure closes the orchestrator; later callers find null and return.
        if (failed == null) {
            return;
        }
        orchestrator = null;
        PhysicsMobsDeathCore.LOGGER.error(
                "Disabling corpse physics after an unrecoverable {} failure", phase, throwable);
        try {
            failed.close();
        } catch (Throwable closeFailure) {
            // The close failure is attached as suppressed to the original failure.
            throwable.addSuppressed(closeFailure);
            PhysicsMobsDeathCore.LOGGER.error("The failed corpse physics runtime could not be completely released",
                    closeFailure);
        }
    }
}
