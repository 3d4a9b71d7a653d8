/*
 * Runs a PhysX scene for simulated corpses around a grid-snapped origin, stepping it at a fixed
 * rate and keeping an interpolation fraction for rendering. The constructor creates the
 * dispatcher, the scene and a WorldCollisionWindow in that order, and releases whatever already
 * exists if a later step throws. spawnCorpse registers a corpse and loads terrain around it.
 * simulateFrame adds up elapsed time, and for each fixed step it refreshes terrain, applies medium
 * forces, simulates, then has each corpse repair drift and pull its transforms. close releases
 * corpses, terrain, scene and dispatcher in that order and does nothing on a second call.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

import physx.PxTopLevelFunctions;
import physx.common.PxDefaultCpuDispatcher;
import physx.common.PxVec3;
import physx.physics.PxPairFilteringModeEnum;
import physx.physics.PxScene;
import physx.physics.PxSceneDesc;
import physx.physics.PxSceneFlagEnum;
import physx.physics.PxSceneQueryUpdateModeEnum;
import physx.physics.PxSolverTypeEnum;

/**
 * Owns a PhysX scene anchored at a grid-snapped local origin.  Terrain collision is refreshed around the
 * simulated corpses, which advance in fixed time steps.
 */
public final class LocalSimulationDomain implements AutoCloseable {
    /**
     * Origin components are multiples of 16; e.g. anchor x = -3.5 floors to -4, floorDiv by 16
     * gives -1, so origin x = -16.
     */
    private static final int ORIGIN_GRID = 16;

    private final NativeEngineContext runtime;
    private final MotionTuning config;
    private final ClientLevel world;
    /** Integer scene origin, snapped down to the grid below the anchor position. */
    private final Vector3f origin;
    private final PxDefaultCpuDispatcher dispatcher;
    private final PxScene scene;
    private final WorldCollisionWindow terrain;
    private final List<SimulatedCorpse> corpses = new ArrayList<>();
    /**
     * Simulated time not yet consumed, in seconds; after each simulateFrame it is below one fixed
     * step, whether or not the substep cap was hit.
     */
    private double accumulator;
    /**
     * Leftover time as a fraction of one fixed step, always within [0, 1].
     */
    private float renderAlpha;
    /**
     * Set by close; it makes simulateFrame a no-op and a second close harmless.
     */
    private boolean closed;

    public LocalSimulationDomain(NativeEngineContext runtime, ClientLevel world, Vector3f anchor) {
        this.runtime = runtime;
        this.config = runtime.tuning();
        this.world = world;
        this.origin = new Vector3f(
                snapDownToGrid(anchor.x, ORIGIN_GRID),
                snapDownToGrid(anchor.y, ORIGIN_GRID),
                snapDownToGrid(anchor.z, ORIGIN_GRID)
        );
        // Created before the try so the catch can always destroy it; a null result fails before
        // any other native object exists.
        this.dispatcher = PxTopLevelFunctions.DefaultCpuDispatcherCreate(config.cpuThreads);
        if (dispatcher == null) {
            throw new IllegalStateException("PhysX failed to create a CPU dispatcher");
        }

        PxScene createdScene = null;
        WorldCollisionWindow createdTerrain = null;
        try {
            // The descriptor is destroyed in the finally whether or not scene creation succeeds,
            // so it never outlives this block.
            PxSceneDesc descriptor = new PxSceneDesc(runtime.unitScale());
            try (var memory = MemoryStack.stackPush()) {
                // Gravity acts on the y axis only, with its strength taken from tuning.
                descriptor.setGravity(PxVec3.createAt(memory, MemoryStack::nmalloc,
                        0f, (float) config.gravity, 0f));
                descriptor.setCpuDispatcher(dispatcher);
                descriptor.setFilterShader(PxTopLevelFunctions.DefaultFilterShader());
                descriptor.setSolverType(PxSolverTypeEnum.eTGS);
                // Kinematic-kinematic and static-kinematic pairs are discarded, and scene-query
                // structures are neither built nor committed.
                descriptor.setKineKineFilteringMode(PxPairFilteringModeEnum.eKILL);
                descriptor.setStaticKineFilteringMode(PxPairFilteringModeEnum.eKILL);
                descriptor.setSceneQueryUpdateMode(PxSceneQueryUpdateModeEnum.eBUILD_DISABLED_COMMIT_DISABLED);
                descriptor.getFlags().raise(PxSceneFlagEnum.eEXCLUDE_KINEMATICS_FROM_ACTIVE_ACTORS);
                descriptor.getFlags().raise(PxSceneFlagEnum.eENABLE_CCD);
                descriptor.getFlags().raise(PxSceneFlagEnum.eENABLE_STABILIZATION);
                descriptor.getFlags().raise(PxSceneFlagEnum.eENABLE_PCM);
                descriptor.getFlags().raise(PxSceneFlagEnum.eENABLE_FRICTION_EVERY_ITERATION);
                createdScene = runtime.sdk().createScene(descriptor);
            } finally {
                descriptor.destroy();
            }
            if (createdScene == null) {
                throw new IllegalStateException("PhysX failed to create a scene");
            }
            // A zero-length step and a blocking fetch complete one simulate/fetch cycle before
            // terrain is added, so a failing scene is rejected here rather than on the first real
            // frame.
            createdScene.simulate(0f);
            if (!createdScene.fetchResults(true)) {
                throw new IllegalStateException("PhysX failed to initialize the scene");
            }
            createdTerrain = new WorldCollisionWindow(runtime, createdScene, world, origin);
        } catch (Throwable throwable) {
            if (createdTerrain != null) {
                try {
                    createdTerrain.close();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            if (createdScene != null) {
                try {
                    createdScene.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            try {
                dispatcher.destroy();
            } catch (Throwable cleanupFailure) {
                throwable.addSuppressed(cleanupFailure);
            }
            throw throwable;
        }
        this.scene = createdScene;
        this.terrain = createdTerrain;
    }

    public SimulatedCorpse spawnCorpse(ArticulatedFigurePlan blueprint, Vector3f initialVelocity,
                                       RandomGenerator random, double lifetime) {
        // The corpse is built relative to origin and enters the list only after assemble returns;
        // terrain is then refreshed for this corpse alone so it has ground before the next step.
        SimulatedCorpse corpse = SimulatedCorpse.assemble(runtime, scene, origin, blueprint,
                initialVelocity, random, lifetime);
        corpses.add(corpse);
        terrain.refreshTerrainWindow(List.of(corpse));
        return corpse;
    }

    public void simulateFrame(double elapsedSeconds) {
        if (closed) {
            return;
        }
        // Elapsed time is clamped to [0, 0.1] s, so a long hitch cannot queue a burst of steps and
        // a negative delta adds nothing; e.g. 0.25 s counts as 0.1 s.
        double clampedElapsed = Math.max(0d, Math.min(0.1d, elapsedSeconds));
        accumulator += clampedElapsed;
        double fixedStep = config.fixedTimeStepSeconds;
        int substeps = 0;
        // Each step keeps a fixed order: terrain first, forces before simulate so they act in this
        // step, then drift repair before transforms are pulled. E.g. step 0.02 and accumulator
        // 0.05 run two steps and leave 0.01.
        while (accumulator >= fixedStep && substeps < config.maximumSubsteps) {
            terrain.refreshTerrainWindow(corpses);
            for (SimulatedCorpse corpse : corpses) {
                corpse.applyMediumForces(world);
            }
            scene.simulate((float) fixedStep);
            if (!scene.fetchResults(true)) {
                throw new IllegalStateException("PhysX failed to fetch simulation results");
            }
            for (SimulatedCorpse corpse : corpses) {
                corpse.repairAttachmentDrift();
                corpse.pullSegmentTransforms();
            }
            accumulator -= fixedStep;
            substeps++;
        }
        // Reached only when the substep cap stopped the loop; whole missed steps are dropped
        // rather than carried. E.g. step 0.02, cap 2, accumulator 0.07: two steps leave 0.03, and
        // the modulo leaves 0.01.
        if (accumulator >= fixedStep) {
            accumulator %= fixedStep;
        }
        // E.g. 0.01 left over of a 0.02 step gives 0.5.
        renderAlpha = (float) Math.max(0d, Math.min(1d, accumulator / fixedStep));
    }

    public void releaseCorpse(SimulatedCorpse corpse) {
        // Only a corpse this domain still holds is closed, so releasing the same corpse twice
        // closes it once.
        if (corpses.remove(corpse)) {
            corpse.close();
        }
    }

    public void invalidateWorldCollision(BlockPos position) {
        // Delegates the changed block position to the terrain window.
        terrain.invalidateCellAt(position);
    }

    public float interpolationFraction() {
        return renderAlpha;
    }

    /**
     * Returns a copy so callers cannot move the scene origin.
     */
    public Vector3f localOrigin() {
        return new Vector3f(origin);
    }

    /** True once the position is more than 2048 blocks away from the scene origin. */
    public boolean requiresOriginRebase(Vector3f position) {
        // Comparing squared distances avoids a square root.
        return position.distanceSquared(origin) > 2048.0F * 2048.0F;
    }

    /**
     * Floors before dividing so negative values round toward negative infinity: 17.9 becomes 17
     * and then 16, -0.1 becomes -1 and then -16.
     */
    private static float snapDownToGrid(float value, int grid) {
        return Math.floorDiv((int) Math.floor(value), grid) * grid;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Walks a copy of the list so closing corpses cannot disturb the loop; corpses go before
        // the scene they live in, and the dispatcher goes last because the scene was built with
        // it.
        for (SimulatedCorpse corpse : List.copyOf(corpses)) {
            corpse.close();
        }
        corpses.clear();
        terrain.close();
        scene.release();
        dispatcher.destroy();
    }
}
