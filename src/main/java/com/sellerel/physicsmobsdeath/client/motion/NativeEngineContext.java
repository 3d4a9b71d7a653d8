/*
 * Builds and owns the PhysX native objects used for corpse motion. It loads the native libraries,
 * then creates the allocator, error sink, foundation, tolerance scale, SDK, convex-hull cooking
 * params and one shared material from the tuning's friction and restitution values, and hands them
 * out through accessors. Construction is all-or-nothing: if any step throws, everything already
 * created is freed in reverse order and the original failure is rethrown. close frees the same
 * objects in the same reverse order and does nothing on later calls.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import de.fabmax.physxjni.Loader;

import physx.PxTopLevelFunctions;
import physx.common.PxDefaultAllocator;
import physx.common.PxErrorCallbackImpl;
import physx.common.PxErrorCodeEnum;
import physx.common.PxFoundation;
import physx.common.PxTolerancesScale;
import physx.cooking.PxConvexMeshCookingTypeEnum;
import physx.cooking.PxCookingParams;
import physx.physics.PxMaterial;
import physx.physics.PxPhysics;

public final class NativeEngineContext implements AutoCloseable {

    private final MotionTuning tuning;
    private final PxDefaultAllocator allocator;
    private final NativeErrorSink errorCallback;
    private final PxFoundation foundation;
    private final PxTolerancesScale unitScale;
    private final PxPhysics sdk;
    private final PxCookingParams hullCooking;
    private final PxMaterial corpseSurface;
    private boolean closed;

    public NativeEngineContext(MotionTuning tuning) {
        this.tuning = tuning;

        // Load the PhysX native libraries before any binding is used.
        Loader.load();

        // The same version code goes to both CreateFoundation and CreatePhysics, and it is logged
        // once setup succeeds.
        int version = PxTopLevelFunctions.getPHYSICS_VERSION();

        // These locals stay null until their object exists, so the catch block frees only what was
        // actually created. The final fields are assigned only after every step has succeeded.
        PxDefaultAllocator createdAllocator = null;
        NativeErrorSink createdErrorCallback = null;
        PxFoundation createdFoundation = null;
        PxTolerancesScale createdUnitScale = null;
        PxPhysics createdSdk = null;
        PxCookingParams createdHullCooking = null;
        PxMaterial createdCorpseSurface = null;
        try {
            createdAllocator = new PxDefaultAllocator();
            createdErrorCallback = new NativeErrorSink();

            createdFoundation = requireHandle(
                    PxTopLevelFunctions.CreateFoundation(version, createdAllocator, createdErrorCallback),
                    "PhysX foundation"
            );

            createdUnitScale = new PxTolerancesScale();

            createdSdk = requireHandle(
                    PxTopLevelFunctions.CreatePhysics(version, createdFoundation, createdUnitScale),
                    "PhysX SDK"
            );

            // The cooking params share the SDK's tolerance scale, so cooked hulls use the same
            // units as the simulation. Convex meshes are built with QuickHull, and no remap table
            // is kept for cooked triangle meshes.
            createdHullCooking = new PxCookingParams(createdUnitScale);
            createdHullCooking.setConvexMeshCookingType(PxConvexMeshCookingTypeEnum.eQUICKHULL);
            createdHullCooking.setSuppressTriangleMeshRemapTable(true);

            // The tuning values are narrowed to float. If createMaterial returns null,
            // requireHandle throws and the catch block below runs.
            createdCorpseSurface = requireHandle(
                    createdSdk.createMaterial(
                            (float) tuning.staticFriction,
                            (float) tuning.dynamicFriction,
                            (float) tuning.restitution
                    ),
                    "corpse material"
            );
        } catch (Throwable constructionFault) {
            // Free whatever was created so far; cleanup errors are attached as suppressed.
            releaseAfterInitializationFailure(
                    constructionFault,
                    createdCorpseSurface,
                    createdHullCooking,
                    createdSdk,
                    createdUnitScale,
                    createdFoundation,
                    createdErrorCallback,
                    createdAllocator
            );
            // The original failure propagates with any cleanup errors attached as suppressed, so
            // the cause of the construction failure is not lost.
            throw constructionFault;
        }
        this.allocator = createdAllocator;
        this.errorCallback = createdErrorCallback;
        this.foundation = createdFoundation;
        this.unitScale = createdUnitScale;
        this.sdk = createdSdk;
        this.hullCooking = createdHullCooking;
        this.corpseSurface = createdCorpseSurface;

        PhysicsMobsDeathCore.LOGGER.info("PhysX runtime initialized (version code {})", version);
    }

    public MotionTuning tuning() {
        return tuning;
    }

    public PxTolerancesScale unitScale() {
        return unitScale;
    }

    public PxPhysics sdk() {
        return sdk;
    }

    public PxCookingParams hullCooking() {
        return hullCooking;
    }

    public PxMaterial corpseSurface() {
        return corpseSurface;
    }

    @Override
    public void close() {
        // The flag makes a second close a no-op, so no native handle is released twice.
        if (closed) {
            return;
        }
        closed = true;
        // Objects are released in reverse order of creation: the material before the SDK, and the
        // SDK before the foundation. The callback and allocator go last because the foundation was
        // created with them.
        corpseSurface.release();
        hullCooking.destroy();
        sdk.release();
        unitScale.destroy();
        foundation.release();
        errorCallback.destroy();
        allocator.destroy();
        PhysicsMobsDeathCore.LOGGER.info("PhysX runtime released");
    }

    /**
     * Turns a null native handle into an exception that names it. For example, a null from
     * CreatePhysics gives "Unable to create PhysX SDK".
     */
    private static <T> T requireHandle(T value, String name) {
        if (value == null) {
            throw new IllegalStateException("Unable to create " + name);
        }
        return value;
    }

    private static void releaseAfterInitializationFailure(
            Throwable failure,
            PxMaterial material,
            PxCookingParams cooking,
            PxPhysics physics,
            PxTolerancesScale scale,
            PxFoundation foundation,
            NativeErrorSink callback,
            PxDefaultAllocator allocator) {
        // A null argument means construction never reached that step. For example, if
        // createMaterial failed, only the material is skipped and the other six are freed. The
        // order matches close.
        releaseSuppressed(failure, material == null ? null : material::release);
        releaseSuppressed(failure, cooking == null ? null : cooking::destroy);
        releaseSuppressed(failure, physics == null ? null : physics::release);
        releaseSuppressed(failure, scale == null ? null : scale::destroy);
        releaseSuppressed(failure, foundation == null ? null : foundation::release);
        releaseSuppressed(failure, callback == null ? null : callback::destroy);
        releaseSuppressed(failure, allocator == null ? null : allocator::destroy);
    }

    /**
     * Runs one release step and attaches any error to the original failure, so the remaining steps
     * still run.
     */
    private static void releaseSuppressed(Throwable failure, Runnable release) {
        if (release == null) {
            return;
        }
        try {
            release.run();
        } catch (Throwable cleanupFailure) {
            failure.addSuppressed(cleanupFailure);
        }
    }

    /**
     * PhysX reports are logged with their error code and native source location, not thrown into
     * Java.
     */
    private static final class NativeErrorSink extends PxErrorCallbackImpl {
        @Override
        public void reportError(PxErrorCodeEnum code, String message, String file, int line) {
            PhysicsMobsDeathCore.LOGGER.error("PhysX {} at {}:{}: {}", code, file, line, message);
        }
    }
}
