/*
 * Builds one ragdoll in a PhysX scene from an ArticulatedFigurePlan and runs it from death until
 * its effects finish. assemble allocates a body for each segment and a D6 joint for each link,
 * with the joints ordered root-outward. The per-frame methods pull native poses, close anchor
 * gaps, switch damping in water, and produce render frames in which each child is snapped onto its
 * parent's anchor. A lifecycle clock counts a start delay, then an effect age that drives the soul
 * rise, the dissolve sweep and completion. close releases joints before bodies, and a second call
 * does nothing.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.rigplan.LinkDefinition;
import com.sellerel.physicsmobsdeath.client.rigplan.SegmentDefinition;
import com.sellerel.physicsmobsdeath.client.rigplan.SegmentRole;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.util.ArrayList;
import java.util.List;
import java.util.random.RandomGenerator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.FluidTags;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

import physx.PxTopLevelFunctions;
import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.extensions.PxD6AxisEnum;
import physx.extensions.PxD6DriveEnum;
import physx.extensions.PxD6Joint;
import physx.extensions.PxD6JointDrive;
import physx.extensions.PxD6MotionEnum;
import physx.extensions.PxJointAngularLimitPair;
import physx.extensions.PxJointLimitCone;
import physx.extensions.PxSpring;
import physx.physics.PxConstraintFlagEnum;
import physx.physics.PxForceModeEnum;
import physx.physics.PxScene;

public final class SimulatedCorpse implements AutoCloseable {
    /**
     * Largest anchor gap, in world units, that repairAttachmentDrift tolerates; the test compares
     * squared lengths, so the cutoff it checks against is 0.0025 squared, 6.25e-6.
     */
    private static final float MAXIMUM_ATTACHMENT_DRIFT = 0.0025F;

    private final ArticulatedFigurePlan figurePlan;
    private final MotionTuning config;
    /**
     * Copied so later changes to the caller's vector cannot move it; it is handed to every
     * pullNativeTransform call.
     */
    private final Vector3f origin;
    /**
     * Filled in plan order, and blendedSegmentFrames and currentDissolvePlane look frames up by
     * definition().index(), which relies on that order matching the index.
     */
    private final List<NativeBodyHandle> segments;
    /**
     * Ordered root-outward by linksFromRootOutward; drift repair and frame alignment both depend
     * on a parent being handled before its children.
     */
    private final List<NativeAttachment> attachments;
    /**
     * Measured against effect age, not time since death, so the whole span is the start delay plus
     * this value.
     */
    private final double lifetimeSeconds;

    /**
     * Displacement of the anchor segment from its planned start, captured once when effects begin;
     * it fixes where soul particles spawn.
     */
    private final Vector3f spiritBaseOffset = new Vector3f();
    /**
     * Accumulates only until effects start; after that only effectAgeSeconds grows.
     */
    private double timeSinceDeathSeconds;
    private double effectAgeSeconds;
    /**
     * Fractional particle counts carried between calls, so low rates still emit over several
     * calls.
     */
    private double burnParticleAccumulator;
    private double spiritParticleAccumulator;
    private boolean effectsStarted;
    private boolean closed;

    private SimulatedCorpse(
            ArticulatedFigurePlan figurePlan,
            MotionTuning config,
            Vector3f origin,
            List<NativeBodyHandle> segments,
            List<NativeAttachment> attachments,
            double lifetimeSeconds) {
        this.figurePlan = figurePlan;
        this.config = config;
        this.origin = new Vector3f(origin);
        this.segments = segments;
        this.attachments = attachments;
        this.lifetimeSeconds = lifetimeSeconds;
    }

    /**
     * Bodies are allocated in plan order, then joints are created, then every body gets the same
     * linear and angular velocity. On any failure, the joints made so far are released and the
     * bodies closed before the original error is rethrown.
     */
    public static SimulatedCorpse assemble(
            NativeEngineContext runtime,
            PxScene scene,
            Vector3f origin,
            ArticulatedFigurePlan figurePlan,
            Vector3f linearVelocity,
            RandomGenerator random,
            double lifetimeSeconds) {
        List<NativeBodyHandle> segments = new ArrayList<>(figurePlan.segments().size());
        List<NativeAttachment> nativeLinks = new ArrayList<>(figurePlan.links().size());
        try {
            for (SegmentDefinition definition : figurePlan.segments()) {
                segments.add(NativeBodyHandle.allocate(runtime, scene, origin, definition));
            }
            // Joints are made root-outward so the attachment list keeps that order for the later
            // passes.
            for (LinkDefinition link : linksFromRootOutward(figurePlan)) {
                nativeLinks.add(assembleNativeLink(runtime, segments, link));
            }
            float maximumAngular = (float) runtime.tuning().maximumInitialAngularVelocity;
            Vector3f angular = new Vector3f();
            // The spin axis points in a random horizontal direction at full magnitude, with a
            // vertical part of up to 10% of it; at zero or below, no body gets any spin.
            if (maximumAngular > 0.0F) {
                float direction = random.nextFloat(0.0F, (float) (Math.PI * 2.0));
                angular.set(
                        (float) Math.cos(direction) * maximumAngular,
                        random.nextFloat(-maximumAngular * 0.10F, maximumAngular * 0.10F),
                        (float) Math.sin(direction) * maximumAngular);
            }
            for (NativeBodyHandle segment : segments) {
                segment.seedInitialMotion(linearVelocity, angular);
            }
            return new SimulatedCorpse(figurePlan, runtime.tuning(), origin, segments, nativeLinks, lifetimeSeconds);
        } catch (Throwable throwable) {
            for (NativeAttachment nativeLink : nativeLinks) {
                nativeLink.joint().release();
            }
            for (NativeBodyHandle segment : segments) {
                segment.close();
            }
            throw throwable;
        }
    }

    /**
     * Creates one D6 joint that locks translation and limits rotation between two bodies, using
     * head settings when the child is a head or neck. Its native structs live on the LWJGL stack
     * frame and are freed when that frame pops. If configuring the joint fails, the joint is
     * released and any error from the release is attached as suppressed.
     */
    private static NativeAttachment assembleNativeLink(
            NativeEngineContext runtime,
            List<NativeBodyHandle> segments,
            LinkDefinition definition) {
        NativeBodyHandle parent = segments.get(definition.parentSegmentIndex());
        NativeBodyHandle child = segments.get(definition.childSegmentIndex());
        // The same world anchor expressed in each body's local frame, so both joint frames start
        // at one point.
        Vector3f parentAnchor = anchorInLocalSpace(parent.definition(), definition.worldAnchor());
        Vector3f childAnchor = anchorInLocalSpace(child.definition(), definition.worldAnchor());

        try (MemoryStack memory = MemoryStack.stackPush()) {
            // The parent frame keeps the parent's own orientation. The child frame's rotation is
            // conj(child) times parent, so child-initial times this equals parent-initial and the
            // joint starts at zero relative rotation, centring the limits on the assembled pose.
            Quaternionf parentJointRotation = new Quaternionf();
            Quaternionf childJointRotation = child.definition().initialRotation()
                    .conjugate()
                    .mul(parent.definition().initialRotation())
                    .normalize();
            PxQuat parentRotation = PxQuat.createAt(memory, MemoryStack::nmalloc,
                    parentJointRotation.x, parentJointRotation.y, parentJointRotation.z, parentJointRotation.w);
            PxQuat childRotation = PxQuat.createAt(memory, MemoryStack::nmalloc,
                    childJointRotation.x, childJointRotation.y, childJointRotation.z, childJointRotation.w);
            PxTransform parentPose = PxTransform.createAt(
                    memory,
                    MemoryStack::nmalloc,
                    PxVec3.createAt(memory, MemoryStack::nmalloc, parentAnchor.x, parentAnchor.y, parentAnchor.z),
                    parentRotation);
            PxTransform childPose = PxTransform.createAt(
                    memory,
                    MemoryStack::nmalloc,
                    PxVec3.createAt(memory, MemoryStack::nmalloc, childAnchor.x, childAnchor.y, childAnchor.z),
                    childRotation);
            PxD6Joint nativeLink = PxTopLevelFunctions.D6JointCreate(
                    runtime.sdk(),
                    parent.nativeActor(),
                    parentPose,
                    child.nativeActor(),
                    childPose);
            if (nativeLink == null) {
                throw new IllegalStateException("PhysX failed to create a D6 joint");
            }

            try {
                nativeLink.setName("physics-mobs-death/permanent-attachment");
                nativeLink.setMotion(PxD6AxisEnum.eX, PxD6MotionEnum.eLOCKED);
                nativeLink.setMotion(PxD6AxisEnum.eY, PxD6MotionEnum.eLOCKED);
                nativeLink.setMotion(PxD6AxisEnum.eZ, PxD6MotionEnum.eLOCKED);
                nativeLink.setMotion(PxD6AxisEnum.eTWIST, PxD6MotionEnum.eLIMITED);
                nativeLink.setMotion(PxD6AxisEnum.eSWING1, PxD6MotionEnum.eLIMITED);
                nativeLink.setMotion(PxD6AxisEnum.eSWING2, PxD6MotionEnum.eLIMITED);
                nativeLink.setConstraintFlag(PxConstraintFlagEnum.eCOLLISION_ENABLED, false);

                MotionTuning config = runtime.tuning();
                SegmentRole childRole = child.definition().tag().kind();
                // Head and neck children use the head stiffness and damping and a symmetric twist
                // range of plus or minus headTwistLimitDegrees; other joints take separate lower
                // and upper twist bounds.
                boolean cranialLink = childRole == SegmentRole.HEAD || childRole == SegmentRole.NECK;
                float limitStiffness = (float) (cranialLink ? config.headLimitStiffness : config.jointLimitStiffness);
                float limitDamping = (float) (cranialLink ? config.headLimitDamping : config.jointLimitDamping);
                PxSpring spring = PxSpring.createAt(
                        memory,
                        MemoryStack::nmalloc,
                        limitStiffness,
                        limitDamping);
                float swing = (float) Math.toRadians(cranialLink
                        ? config.headSwingLimitDegrees
                        : config.swingLimitDegrees);
                float lowerTwist = (float) Math.toRadians(cranialLink
                        ? -config.headTwistLimitDegrees
                        : config.twistLowerDegrees);
                float upperTwist = (float) Math.toRadians(cranialLink
                        ? config.headTwistLimitDegrees
                        : config.twistUpperDegrees);
                // Both swing axes share one cone angle, and one spring softens both the swing and
                // the twist limits.
                nativeLink.setSwingLimit(PxJointLimitCone.createAt(
                        memory,
                        MemoryStack::nmalloc,
                        swing,
                        swing,
                        spring));
                nativeLink.setTwistLimit(PxJointAngularLimitPair.createAt(
                        memory,
                        MemoryStack::nmalloc,
                        lowerTwist,
                        upperTwist,
                        spring));
                // Only cranial joints get a SLERP drive. Its force limit is Float.MAX_VALUE, and
                // the final true makes stiffness and damping act as accelerations. The Java-side
                // drive object is destroyed right after setDrive.
                if (cranialLink) {
                    PxD6JointDrive headDrive = new PxD6JointDrive(
                            (float) config.headDriveStiffness,
                            (float) config.headDriveDamping,
                            Float.MAX_VALUE,
                            true);
                    try {
                        nativeLink.setDrive(PxD6DriveEnum.eSLERP, headDrive);
                    } finally {
                        headDrive.destroy();
                    }
                }
                return new NativeAttachment(nativeLink, parent, child, parentAnchor, childAnchor);
            } catch (Throwable throwable) {
                try {
                    nativeLink.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
                throw throwable;
            }
        }
    }

    /**
     * Orders links so that each link's parent is already connected to the anchor segment. Each
     * pass takes every link whose parent is connected and marks its child as connected; with
     * anchor 0 and links listed as 1→2 then 0→1, pass one takes 0→1 and pass two takes 1→2. When a
     * pass makes no progress, links that can never reach the anchor are appended in their original
     * order.
     */
    private static List<LinkDefinition> linksFromRootOutward(ArticulatedFigurePlan figurePlan) {
        List<LinkDefinition> remaining = new ArrayList<>(figurePlan.links());
        List<LinkDefinition> ordered = new ArrayList<>(remaining.size());
        boolean[] connected = new boolean[figurePlan.segments().size()];
        connected[figurePlan.anchorSegmentIndex()] = true;
        while (!remaining.isEmpty()) {
            boolean progressed = false;
            for (int index = 0; index < remaining.size();) {
                LinkDefinition link = remaining.get(index);
                if (connected[link.parentSegmentIndex()]) {
                    ordered.add(link);
                    connected[link.childSegmentIndex()] = true;
                    // The index is not advanced after removal because the next link has shifted
                    // into this slot.
                    remaining.remove(index);
                    progressed = true;
                } else {
                    index++;
                }
            }
            if (!progressed) {
                ordered.addAll(remaining);
                break;
            }
        }
        return ordered;
    }

    /**
     * Subtracts the segment's planned position, then rotates by the inverse of its planned
     * rotation.
     */
    private static Vector3f anchorInLocalSpace(SegmentDefinition segment, Vector3f worldAnchor) {
        Vector3f relative = worldAnchor.sub(segment.initialPosition(), new Vector3f());
        Quaternionf inverse = segment.initialRotation().conjugate();
        return inverse.transform(relative);
    }

    /**
     * Moves each child body so its anchor meets the parent's anchor whenever the gap exceeds
     * MAXIMUM_ATTACHMENT_DRIFT. Only children move. Because attachments run root-outward, a parent
     * has already been corrected before its own children are checked.
     */
    public void repairAttachmentDrift() {
        for (NativeAttachment attachment : attachments) {
            Vector3f target = attachment.parent().nativeAnchorPosition(attachment.parentAnchor());
            Vector3f current = attachment.child().nativeAnchorPosition(attachment.childAnchor());
            Vector3f correction = target.sub(current, new Vector3f());
            if (correction.lengthSquared() > MAXIMUM_ATTACHMENT_DRIFT * MAXIMUM_ATTACHMENT_DRIFT) {
                attachment.child().translateNativeActor(correction);
            }
        }
    }

    /**
     * Asks each body handle to refresh from its native actor, passing the corpse origin.
     */
    public void pullSegmentTransforms() {
        for (NativeBodyHandle segment : segments) {
            segment.pullNativeTransform(origin);
        }
    }

    /**
     * Blends each body by alpha, then walks the attachments root-outward, replacing each child
     * frame with one aligned to its parent's anchor. Because parents are replaced first, a chain
     * stays joined all the way out. Frames are stored by definition index and returned as an
     * unmodifiable copy.
     */
    public List<MotionFrame> blendedSegmentFrames(float alpha) {
        List<MotionFrame> frames = new ArrayList<>(segments.size());
        for (NativeBodyHandle segment : segments) {
            frames.add(segment.blendedMotionFrame(alpha));
        }
        for (NativeAttachment attachment : attachments) {
            int parentIndex = attachment.parent().definition().index();
            int childIndex = attachment.child().definition().index();
            MotionFrame aligned = MotionFrame.alignChildAnchor(
                    frames.get(parentIndex),
                    attachment.parentAnchor(),
                    frames.get(childIndex),
                    attachment.childAnchor());
            frames.set(childIndex, aligned);
        }
        return List.copyOf(frames);
    }

    /**
     * With water response off, damping is left as it is. Otherwise each segment is tested by the
     * block containing its latest position. In water it gets water damping and a downward
     * acceleration that ignores mass and wakes the actor. Out of water it gets dry damping again,
     * so leaving water restores normal motion.
     */
    public void applyMediumForces(ClientLevel world) {
        if (!config.enableWaterResponse) {
            return;
        }
        for (NativeBodyHandle segment : segments) {
            Vector3f position = segment.latestMotionFrame().position();
            boolean submerged = world.getFluidState(BlockPos.containing(
                    position.x,
                    position.y,
                    position.z)).is(FluidTags.WATER);
            segment.nativeActor().setLinearDamping((float) (submerged
                    ? config.waterLinearDamping
                    : config.dryLinearDamping));
            segment.nativeActor().setAngularDamping((float) (submerged
                    ? config.waterAngularDamping
                    : config.dryAngularDamping));
            if (submerged && config.waterSinkAcceleration > 0.0) {
                try (MemoryStack memory = MemoryStack.stackPush()) {
                    segment.nativeActor().addForce(
                            PxVec3.createAt(
                                    memory,
                                    MemoryStack::nmalloc,
                                    0.0F,
                                    (float) -config.waterSinkAcceleration,
                                    0.0F),
                            PxForceModeEnum.eACCELERATION,
                            true);
                }
            }
        }
    }

    /**
     * Steps are clamped to 0 to 0.1 s, and non-finite steps count as zero, so one long stall
     * advances at most 0.1 s. The call that first reaches effectStartDelaySeconds captures the
     * anchor's offset and adds nothing to effect age. With a 1 s delay and 0.25 s steps, the
     * fourth call starts effects and effect age begins counting on the fifth.
     */
    public void advanceLifecycleClock(double seconds) {
        double elapsed = Double.isFinite(seconds) ? Math.clamp(seconds, 0.0, 0.10) : 0.0;
        timeSinceDeathSeconds += elapsed;
        if (!effectsStarted) {
            if (timeSinceDeathSeconds >= config.effectStartDelaySeconds) {
                effectsStarted = true;
                Vector3f effectRoot = segments.get(figurePlan.anchorSegmentIndex()).latestMotionFrame().position();
                Vector3f initialRoot = figurePlan.segments()
                        .get(figurePlan.anchorSegmentIndex())
                        .initialPosition();
                spiritBaseOffset.set(effectRoot).sub(initialRoot);
            }
            return;
        }
        effectAgeSeconds += elapsed;
    }

    public boolean lifecycleComplete() {
        // False before effects start, then true once effect age reaches lifetimeSeconds.
        return effectSequenceActive() && effectAgeSeconds >= lifetimeSeconds;
    }

    public float dissolveFraction() {
        if (!effectSequenceActive()) {
            return 0.0F;
        }
        // The dissolve fills the last dissolveDurationSeconds of the effect lifetime. With a
        // lifetime of 6 s and a duration of 2 s it starts at age 4, so age 5 gives 0.5.
        double start = lifetimeSeconds - config.dissolveDurationSeconds;
        return (float) Math.clamp((effectAgeSeconds - start) / config.dissolveDurationSeconds, 0.0, 1.0);
    }

    public float soulAscentFraction() {
        if (!effectSequenceActive()) {
            return 0.0F;
        }
        return (float) Math.clamp(effectAgeSeconds / config.soulDurationSeconds, 0.0, 1.0);
    }

    public float soulVerticalOffset() {
        float progress = soulAscentFraction();
        // Quadratic ease-out, so p = 0.5 gives 0.75 of the rise distance and the soul slows near
        // the top. Before effects start, progress is 0 and so is the offset.
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        return eased * (float) config.soulRiseDistance;
    }

    public float soulOpacity() {
        if (!effectSequenceActive()) {
            return 0.0F;
        }
        float progress = soulAscentFraction();
        // Fades with the square of the remaining progress; p = 0.5 leaves a quarter of
        // config.soulOpacity.
        return (float) config.soulOpacity * (1.0F - progress) * (1.0F - progress);
    }

    /**
     * Places the dissolve front along the root segment's local X axis in world space. Every
     * collision vertex of every segment is projected onto that axis at its blended pose. The front
     * sits progress of the way from the lowest to the highest projection, so a range of -1 to 2 at
     * progress 0.25 gives -0.25.
     */
    public DissolvePlane currentDissolvePlane(float alpha) {
        float progress = dissolveFraction();
        if (progress <= 0.0F) {
            return DissolvePlane.inactive();
        }
        List<MotionFrame> frames = blendedSegmentFrames(alpha);
        MotionFrame rootPose = frames.get(figurePlan.anchorSegmentIndex());
        Vector3f axis = rootPose.rotation().transform(new Vector3f(1.0F, 0.0F, 0.0F)).normalize();
        float minimum = Float.POSITIVE_INFINITY;
        float maximum = Float.NEGATIVE_INFINITY;
        for (NativeBodyHandle segment : segments) {
            MotionFrame pose = frames.get(segment.definition().index());
            for (Vector3f localVertex : segment.definition().collisionVertices()) {
                Vector3f worldVertex = pose.rotation()
                        .transform(localVertex, new Vector3f())
                        .add(pose.position());
                float projection = axis.dot(worldVertex);
                minimum = Math.min(minimum, projection);
                maximum = Math.max(maximum, projection);
            }
        }
        // With no collision vertices the bounds stay infinite, so the plane is reported inactive.
        if (!Float.isFinite(minimum) || !Float.isFinite(maximum)) {
            return DissolvePlane.inactive();
        }
        float front = minimum + (maximum - minimum) * progress;
        return new DissolvePlane(true, progress, axis, front);
    }

    /**
     * Soul particles come first and follow their own schedule; burn particles need an active
     * dissolve plane, which is built with alpha 1.
     */
    public void emitEffectParticles(ClientLevel world, double elapsedSeconds, RandomGenerator random) {
        emitSoulParticles(world, elapsedSeconds, random);
        DissolvePlane sweep = currentDissolvePlane(1.0F);
        if (!sweep.active() || config.dissolveParticlesPerSecond <= 0.0) {
            return;
        }
        // Rate times time accumulates, whole particles are spent and the fraction is kept: 0.05 s
        // at 30 per second adds 1.5, which emits one particle and keeps 0.5. At most 8 are taken
        // per call, and the rest stays in the accumulator.
        burnParticleAccumulator += elapsedSeconds * config.dissolveParticlesPerSecond;
        int count = Math.min(8, (int) burnParticleAccumulator);
        burnParticleAccumulator -= count;
        Vector3f axis = sweep.axis();
        for (int index = 0; index < count; index++) {
            // Finds the segment whose latest position lies closest to the front along the axis.
            // The search uses no randomness, so every particle in one call starts from the same
            // segment.
            Vector3f closest = segments.getFirst().latestMotionFrame().position();
            float closestDistance = Float.POSITIVE_INFINITY;
            for (NativeBodyHandle segment : segments) {
                Vector3f candidate = segment.latestMotionFrame().position();
                float distance = Math.abs(axis.dot(candidate) - sweep.front());
                if (distance < closestDistance) {
                    closestDistance = distance;
                    closest = candidate;
                }
            }
            Vector3f position = new Vector3f(closest);
            // Slides that point along the axis onto the front plane, then adds random jitter that
            // leans upward.
            position.add(axis.mul(sweep.front() - axis.dot(position), new Vector3f()));
            position.add(
                    random.nextFloat(-0.22F, 0.22F),
                    random.nextFloat(-0.12F, 0.45F),
                    random.nextFloat(-0.22F, 0.22F));
            // Flames drift slightly along the horizontal part of the axis; ash, on every even
            // index, drifts the opposite way at 0.4 times that speed.
            double velocityX = axis.x * 0.015 + random.nextDouble(-0.01, 0.01);
            double velocityZ = axis.z * 0.015 + random.nextDouble(-0.01, 0.01);
            world.addParticle(
                    ParticleTypes.SMALL_FLAME,
                    position.x,
                    position.y,
                    position.z,
                    velocityX,
                    0.025 + random.nextDouble(0.020),
                    velocityZ);
            if ((index & 1) == 0) {
                world.addParticle(
                        ParticleTypes.ASH,
                        position.x,
                        position.y,
                        position.z,
                        -velocityX * 0.4,
                        0.012,
                        -velocityZ * 0.4);
            }
        }
    }

    /**
     * Stops once the ascent is complete. Up to 4 particles per call spawn around the anchor's
     * planned position plus the offset captured at effect start, lifted by soulVerticalOffset, so
     * the column does not follow the body after effects begin.
     */
    private void emitSoulParticles(ClientLevel world, double elapsedSeconds, RandomGenerator random) {
        if (!effectSequenceActive() || soulAscentFraction() >= 1.0F || config.soulParticlesPerSecond <= 0.0) {
            return;
        }
        spiritParticleAccumulator += elapsedSeconds * config.soulParticlesPerSecond;
        int count = Math.min(4, (int) spiritParticleAccumulator);
        spiritParticleAccumulator -= count;
        Vector3f origin = figurePlan.segments()
                .get(figurePlan.anchorSegmentIndex())
                .initialPosition();
        origin.add(spiritBaseOffset);
        float rise = soulVerticalOffset();
        for (int index = 0; index < count; index++) {
            double x = origin.x + random.nextDouble(-0.35, 0.35);
            double y = origin.y + rise + random.nextDouble(-0.30, 0.55);
            double z = origin.z + random.nextDouble(-0.35, 0.35);
            world.addParticle(
                    ParticleTypes.SOUL_FIRE_FLAME,
                    x,
                    y,
                    z,
                    random.nextDouble(-0.008, 0.008),
                    0.018 + random.nextDouble(0.018),
                    random.nextDouble(-0.008, 0.008));
        }
    }

    public boolean effectSequenceActive() {
        return effectsStarted;
    }

    /**
     * Returns a copy, so callers cannot change the stored offset.
     */
    public Vector3f soulOriginOffset() {
        return new Vector3f(spiritBaseOffset);
    }

    public Vector3f anchorPosition() {
        return segments.get(figurePlan.anchorSegmentIndex()).latestMotionFrame().position();
    }

    /**
     * Returns the live list, which close empties.
     */
    public List<NativeBodyHandle> segments() {
        return segments;
    }

    public ArticulatedFigurePlan figurePlan() {
        return figurePlan;
    }

    /**
     * Joints are released before the bodies they connect, and both lists are then cleared.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (NativeAttachment attachment : attachments) {
            attachment.joint().release();
        }
        attachments.clear();
        for (NativeBodyHandle segment : segments) {
            segment.close();
        }
        segments.clear();
    }

    /**
     * Stores copies of both anchors and hands out fresh copies, so a returned vector cannot shift
     * a joint's anchor points.
     */
    private record NativeAttachment(
            PxD6Joint joint,
            NativeBodyHandle parent,
            NativeBodyHandle child,
            Vector3f parentAnchor,
            Vector3f childAnchor) {
        private NativeAttachment {
            parentAnchor = new Vector3f(parentAnchor);
            childAnchor = new Vector3f(childAnchor);
        }

        @Override
        public Vector3f parentAnchor() {
            return new Vector3f(parentAnchor);
        }

        @Override
        public Vector3f childAnchor() {
            return new Vector3f(childAnchor);
        }
    }
}
