/*
 * Wraps one PhysX dynamic actor for a rig segment. allocate cooks a convex hull from the segment's
 * collision points, or a unit cube if that fails, creates the actor at the segment pose offset by
 * the scene origin, attaches a filtered shape, applies tuning, computes mass and adds the actor to
 * the scene. After each step, pullNativeTransform converts the actor pose back to world
 * coordinates and moves the old current pose into previous, so blendedMotionFrame can interpolate
 * between the last two samples. The handle owns its actor, shape and mesh, and close releases them
 * together.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import com.sellerel.physicsmobsdeath.client.rigplan.SegmentDefinition;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

import physx.PxTopLevelFunctions;
import physx.common.PxBoundedData;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.cooking.PxConvexFlagEnum;
import physx.cooking.PxConvexFlags;
import physx.cooking.PxConvexMeshDesc;
import physx.extensions.PxRigidBodyExt;
import physx.geometry.PxConvexMesh;
import physx.geometry.PxConvexMeshGeometry;
import physx.physics.PxFilterData;
import physx.physics.PxRigidBodyFlagEnum;
import physx.physics.PxRigidDynamic;
import physx.physics.PxScene;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;
import physx.support.PxArray_PxVec3;

/**
 * Owns one dynamic PhysX actor with its convex shape and mesh, and keeps the previous and current poses used for
 * render interpolation.
 */
public final class NativeBodyHandle implements AutoCloseable {
    /**
     * Bit values: terrain 1 and corpse 2. DEFAULT_MASK is 1|2|4|16 = 23, and
     * NO_SELF_COLLISION_MASK is the same without CORPSE_GROUP, 1|4|16 = 21.
     */
    public static final int TERRAIN_GROUP = 1 << 0;
    public static final int CORPSE_GROUP = 1 << 1;
    public static final int DEFAULT_MASK = TERRAIN_GROUP | CORPSE_GROUP | (1 << 2) | (1 << 4);
    public static final int NO_SELF_COLLISION_MASK = TERRAIN_GROUP | (1 << 2) | (1 << 4);

    private final SegmentDefinition spec;
    private final PxScene scene;
    private final PxRigidDynamic actor;
    private final PxShape shape;
    private final PxConvexMesh convexMesh;
    /**
     * World-coordinate poses; previous holds what current was before the latest pull.
     */
    private MotionFrame previousPose;
    private MotionFrame currentPose;
    /**
     * Guards close so the native objects are released once.
     */
    private boolean closed;

    private NativeBodyHandle(SegmentDefinition spec, PxScene scene, PxRigidDynamic actor, PxShape shape,
                             PxConvexMesh convexMesh) {
        this.spec = spec;
        this.scene = scene;
        this.actor = actor;
        this.shape = shape;
        this.convexMesh = convexMesh;
        this.currentPose = new MotionFrame(spec.initialPosition(), spec.initialRotation());
        // Both poses start equal, so blending before the first pull returns the initial pose at
        // any alpha.
        this.previousPose = currentPose;
    }

    public static NativeBodyHandle allocate(NativeEngineContext runtime, PxScene scene, Vector3f origin,
                                            SegmentDefinition spec) {
        // Cooked before the try, so a cooking failure leaves nothing to clean up; once the mesh
        // exists, every failure path in the catch releases it.
        PxConvexMesh mesh = buildConvexHull(runtime, spec.collisionVertices());
        MotionTuning config = runtime.tuning();
        PxRigidDynamic actor = null;
        PxShape shape = null;
        // Set only after addActor succeeds; the catch removes the actor from the scene only in
        // that case.
        boolean owned = false;
        try {
            try (var memory = MemoryStack.stackPush()) {
                // Only the translation is rebased around the scene origin; the rotation is used as is.
                Vector3f worldPosition = spec.initialPosition();
                Quaternionf worldRotation = spec.initialRotation();
                // E.g. world x 37.25 with origin x 32 puts the actor at scene-local x 5.25.
                PxVec3 position = PxVec3.createAt(memory, MemoryStack::nmalloc,
                        worldPosition.x - origin.x,
                        worldPosition.y - origin.y,
                        worldPosition.z - origin.z);
                PxQuat rotation = PxQuat.createAt(memory, MemoryStack::nmalloc,
                        worldRotation.x, worldRotation.y, worldRotation.z, worldRotation.w);
                PxTransform transform = PxTransform.createAt(memory, MemoryStack::nmalloc, position, rotation);
                actor = runtime.sdk().createRigidDynamic(transform);
                if (actor == null) {
                    throw new IllegalStateException("PhysX failed to create a dynamic actor");
                }
                PxConvexMeshGeometry geometry = PxConvexMeshGeometry.createAt(memory, MemoryStack::nmalloc, mesh);
                // The shape takes part in simulation and answers scene queries; the true argument
                // makes it exclusive to one actor.
                PxShapeFlags flags = PxShapeFlags.createAt(memory, MemoryStack::nmalloc,
                        (byte) (PxShapeFlagEnum.eSIMULATION_SHAPE.value | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value));
                shape = runtime.sdk().createShape(geometry, runtime.corpseSurface(), true, flags);
                if (shape == null) {
                    throw new IllegalStateException("PhysX failed to create a convex shape");
                }
                // word0 tags the shape with CORPSE_GROUP, and word1 carries the mask that leaves
                // CORPSE_GROUP out.
                PxFilterData filter = PxFilterData.createAt(memory, MemoryStack::nmalloc,
                        CORPSE_GROUP, NO_SELF_COLLISION_MASK, 0, 0);
                shape.setSimulationFilterData(filter);
                actor.attachShape(shape);
            }
            // The segment label in the actor name lets each native actor be told apart.
            actor.setName("physics-mobs-death/" + spec.segmentLabel());
            actor.setLinearDamping((float) config.dryLinearDamping);
            actor.setAngularDamping((float) config.dryAngularDamping);
            actor.setMaxDepenetrationVelocity((float) config.maximumDepenetrationVelocity);
            actor.setMaxLinearVelocity((float) config.maximumLinearVelocity);
            actor.setMaxAngularVelocity((float) config.maximumAngularVelocity);
            actor.setContactSlopCoefficient((float) config.contactSlopCoefficient);
            // Position and velocity solver iteration counts come from tuning for this actor only.
            actor.setSolverIterationCounts(config.solverPositionIterations,
                    config.solverVelocityIterations);
            // Per-actor CCD, which works together with the eENABLE_CCD flag the simulation domain
            // raises on its scene.
            actor.setRigidBodyFlag(PxRigidBodyFlagEnum.eENABLE_CCD, true);
            actor.setStabilizationThreshold((float) config.stabilizationThreshold);
            actor.setSleepThreshold((float) config.sleepThreshold);
            // Mass and inertia come from the attached shape and the configured density, so this
            // must follow attachShape; a false result aborts through the catch.
            if (!PxRigidBodyExt.updateMassAndInertia(actor, (float) config.density)) {
                throw new IllegalStateException("PhysX failed to calculate mass and inertia");
            }
            // Added last, so a failure in any earlier step never leaves a half-configured actor in
            // the scene.
            scene.addActor(actor);
            owned = true;
            return new NativeBodyHandle(spec, scene, actor, shape, mesh);
        } catch (Throwable throwable) {
            // Cleanup reverses creation: remove from the scene, release the shape, then the actor,
            // and the mesh last because the shape's geometry refers to it.
            if (owned && actor != null) {
                try {
                    scene.removeActor(actor);
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            if (shape != null) {
                try {
                    shape.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            if (actor != null) {
                try {
                    actor.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            try {
                mesh.release();
            } catch (Throwable cleanupFailure) {
                throwable.addSuppressed(cleanupFailure);
            }
            throw throwable;
        }
    }

    private static PxConvexMesh buildConvexHull(NativeEngineContext runtime, List<Vector3f> sourcePoints) {
        // The model points are cooked with fast inertia computation; only if that returns null is
        // a cube of side 1 centred on the actor origin cooked, without that flag.
        PxConvexMesh mesh = tryCookHull(runtime, sourcePoints, true);
        if (mesh != null) {
            return mesh;
        }
        // Fall back to a unit cube when the model hull cannot be cooked.
        List<Vector3f> fallback = List.of(
                new Vector3f(0.5f, 0.5f, 0.5f), new Vector3f(0.5f, 0.5f, -0.5f),
                new Vector3f(0.5f, -0.5f, 0.5f), new Vector3f(0.5f, -0.5f, -0.5f),
                new Vector3f(-0.5f, 0.5f, 0.5f), new Vector3f(-0.5f, 0.5f, -0.5f),
                new Vector3f(-0.5f, -0.5f, 0.5f), new Vector3f(-0.5f, -0.5f, -0.5f));
        mesh = tryCookHull(runtime, fallback, false);
        if (mesh == null) {
            throw new IllegalStateException("PhysX failed to cook both model and fallback convex meshes");
        }
        return mesh;
    }

    private static PxConvexMesh tryCookHull(NativeEngineContext runtime, List<Vector3f> points,
                                            boolean fastInertia) {
        // Heap-allocated array destroyed in the finally; pushBack copies each stack-allocated
        // PxVec3 into it.
        PxArray_PxVec3 nativePoints = new PxArray_PxVec3();
        try (var memory = MemoryStack.stackPush()) {
            for (Vector3f point : points) {
                nativePoints.pushBack(PxVec3.createAt(memory, MemoryStack::nmalloc, point.x, point.y, point.z));
            }
            PxBoundedData bounded = PxBoundedData.createAt(memory, MemoryStack::nmalloc);
            // Count and stride describe the points as tightly packed PxVec3 values starting at
            // begin().
            bounded.setCount(nativePoints.size());
            bounded.setStride(PxVec3.SIZEOF);
            bounded.setData(nativePoints.begin());
            PxConvexMeshDesc descriptor = PxConvexMeshDesc.createAt(memory, MemoryStack::nmalloc);
            descriptor.setPoints(bounded);
            // eCOMPUTE_CONVEX makes cooking build the hull from the raw points instead of
            // expecting prepared faces.
            short values = (short) PxConvexFlagEnum.eCOMPUTE_CONVEX.value;
            if (fastInertia) {
                values |= PxConvexFlagEnum.eFAST_INERTIA_COMPUTATION.value;
            }
            descriptor.setFlags(PxConvexFlags.createAt(memory, MemoryStack::nmalloc, values));
            // A null return marks a failed cook, which buildConvexHull uses to decide on the
            // fallback.
            return PxTopLevelFunctions.CreateConvexMesh(runtime.hullCooking(), descriptor);
        } finally {
            nativePoints.destroy();
        }
    }

    /**
     * Both velocities are set in scene space with wake-up true, so the actor moves from the first
     * step.
     */
    public void seedInitialMotion(Vector3f linearVelocity, Vector3f angularVelocity) {
        try (var memory = MemoryStack.stackPush()) {
            actor.setLinearVelocity(PxVec3.createAt(memory, MemoryStack::nmalloc,
                    linearVelocity.x, linearVelocity.y, linearVelocity.z), true);
            actor.setAngularVelocity(PxVec3.createAt(memory, MemoryStack::nmalloc,
                    angularVelocity.x, angularVelocity.y, angularVelocity.z), true);
        }
    }

    public void pullNativeTransform(Vector3f origin) {
        // Current moves into previous first, so the two poses always span the last two calls.
        previousPose = currentPose;
        PxTransform transform = actor.getGlobalPose();
        PxVec3 position = transform.getP();
        PxQuat rotation = transform.getQ();
        // Convert from the local PhysX scene back to Minecraft world coordinates.
        currentPose = new MotionFrame(
                new Vector3f(position.getX() + origin.x,
                        position.getY() + origin.y,
                        position.getZ() + origin.z),
                new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize());
    }

    /** Current scene-local position of an anchor given in this actor's local space. */
    public Vector3f nativeAnchorPosition(Vector3f localAnchor) {
        // Reads the live native pose and adds no origin, so the result includes any translation
        // made since the last pull.
        PxTransform transform = actor.getGlobalPose();
        PxVec3 position = transform.getP();
        PxQuat rotation = transform.getQ();
        return new Quaternionf(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()).normalize()
                .transform(new Vector3f(localAnchor))
                .add(position.getX(), position.getY(), position.getZ());
    }

    /** Translate only the scene actor; the sampled render frames are updated by the next native synchronization. */
    public void translateNativeActor(Vector3f correction) {
        // A NaN or infinite component drops the whole correction, so it never reaches the native
        // pose.
        if (!Float.isFinite(correction.x) || !Float.isFinite(correction.y) || !Float.isFinite(correction.z)) {
            return;
        }
        PxTransform current = actor.getGlobalPose();
        PxVec3 position = current.getP();
        PxQuat rotation = current.getQ();
        try (var memory = MemoryStack.stackPush()) {
            PxTransform corrected = PxTransform.createAt(memory, MemoryStack::nmalloc,
                    PxVec3.createAt(memory, MemoryStack::nmalloc,
                            position.getX() + correction.x,
                            position.getY() + correction.y,
                            position.getZ() + correction.z),
                    PxQuat.createAt(memory, MemoryStack::nmalloc,
                            rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW()));
            // Rotation is copied back unchanged and the actor is woken so the new position takes
            // effect.
            actor.setGlobalPose(corrected, true);
        }
    }

    /**
     * Alpha 0 gives the previous pull's pose and 1 the latest; values outside are clamped by
     * MotionFrame.interpolate.
     */
    public MotionFrame blendedMotionFrame(float alpha) {
        return MotionFrame.interpolate(previousPose, currentPose, alpha);
    }

    public MotionFrame latestMotionFrame() {
        // Returning the stored record directly is harmless because MotionFrame copies its vectors
        // on every read.
        return currentPose;
    }

    public SegmentDefinition definition() {
        return spec;
    }

    /**
     * The returned actor is released by close and must not be used afterwards.
     */
    public PxRigidDynamic nativeActor() {
        return actor;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The actor leaves the scene before any native object is released, and the mesh is
        // released after the shape that references it.
        scene.removeActor(actor);
        shape.release();
        actor.release();
        convexMesh.release();
    }
}
