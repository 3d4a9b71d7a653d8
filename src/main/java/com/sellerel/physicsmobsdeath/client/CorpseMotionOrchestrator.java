/*
 * Turns a dying client-side living entity into a physics corpse and drives it every frame. A death
 * is first queued in pending. While the entity is drawn, openSnapshot starts a capture session,
 * noteRenderTarget and recordModelPart feed it geometry, and sealEntitySnapshot completes it,
 * derives an articulated plan and spawns the corpse into the shared simulation domain.
 * advanceFrame steps that domain with wall-clock time, advances each corpse's lifecycle and
 * particles, and releases corpses that finish or drift beyond the simulation distance from the
 * camera. One domain exists per client level; releasing it clears all pending, active and
 * attempted state.
 */
package com.sellerel.physicsmobsdeath.client;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.sellerel.physicsmobsdeath.client.motion.LocalSimulationDomain;
import com.sellerel.physicsmobsdeath.client.motion.NativeEngineContext;
import com.sellerel.physicsmobsdeath.client.motion.SimulatedCorpse;
import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlanner;
import com.sellerel.physicsmobsdeath.client.snapshot.EntitySnapshotSession;
import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class CorpseMotionOrchestrator implements AutoCloseable {
    /**
     * Pending captures older than two seconds are dropped by discardStaleSnapshots, but their
     * UUIDs stay in attempted, so a timed-out entity is not queued again.
     */
    private static final long CAPTURE_TIMEOUT_NANOS = 2_000_000_000L;

    private final MotionTuning config;
    private final NativeEngineContext runtime;
    /**
     * Insertion order matters: evictOldestCorpse takes the first entry of active as the oldest
     * corpse.
     */
    private final LinkedHashMap<UUID, PendingCapture> pending = new LinkedHashMap<>();
    private final LinkedHashMap<UUID, SimulatedCorpse> active = new LinkedHashMap<>();
    /**
     * UUIDs queued once already; an entry is forgotten only when its entity is removed while
     * pending, when its corpse is released, or when the whole domain is released.
     */
    private final Set<UUID> attempted = new HashSet<>();

    /**
     * At most one capture is open at a time; another entity drawn while it is open is ignored
     * until it is sealed.
     */
    private EntitySnapshotSession captureSession;
    private ClientLevel sceneWorld;
    private LocalSimulationDomain scene;
    /**
     * Zero means there is no earlier frame, so the next advanceFrame steps with an elapsed time of
     * 0.
     */
    private long previousFrameNanos;
    private boolean closed;

    public CorpseMotionOrchestrator(MotionTuning config, NativeEngineContext runtime) {
        this.config = config;
        this.runtime = runtime;
    }

    public void queueDeathSnapshot(LivingEntity entity) {
        if (closed || !config.enabled || !entity.level().isClientSide() || entity.isInvisible()
                || active.containsKey(entity.getUUID()) || pending.containsKey(entity.getUUID())) {
            return;
        }
        // add returns false for a UUID already tried, so an entity whose capture failed or timed
        // out is never queued twice.
        if (!attempted.add(entity.getUUID())) {
            return;
        }
        pending.put(entity.getUUID(), new PendingCapture(entity, System.nanoTime()));
    }

    public boolean ownsDeathVisual(LivingEntity entity) {
        return active.containsKey(entity.getUUID());
    }

    public boolean isAwaitingSnapshot(LivingEntity entity) {
        return !closed && pending.containsKey(entity.getUUID()) && !active.containsKey(entity.getUUID());
    }

    public void openSnapshot(LivingEntity entity, EntityModel<?> model, RenderType layer,
                             Identifier baseTexture, Vec3 cameraPosition) {
        // Starts a capture only for a queued entity without a corpse, and only while no other
        // session is open.
        if (captureSession != null || !pending.containsKey(entity.getUUID()) || active.containsKey(entity.getUUID())) {
            return;
        }
        captureSession = new EntitySnapshotSession(entity, model, layer, baseTexture, cameraPosition);
    }

    /**
     * No-op without an open session, so callers can forward every render target unconditionally.
     */
    public void noteRenderTarget(RenderType layer, VertexConsumer consumer) {
        if (captureSession != null) {
            captureSession.noteRenderTarget(layer, consumer);
        }
    }

    public void recordModelPart(ModelPart part, PoseStack matrices, VertexConsumer consumer, int color) {
        if (captureSession != null) {
            captureSession.recordPartGeometry(part, matrices, consumer, color);
        }
    }

    public void sealEntitySnapshot(LivingEntity entity) {
        // Identity check: only the entity whose session was opened may seal it.
        if (captureSession == null || captureSession.trackedEntity() != entity) {
            return;
        }

        // The session and pending entry are cleared before the try, so a failing capture is not
        // retried; the UUID stays in attempted.
        EntitySnapshotSession finished = captureSession;
        captureSession = null;
        pending.remove(entity.getUUID());

        try {
            EntityVisualSnapshot captured = finished.completeSnapshot();
            // A capture with no parts is abandoned with a warning and produces no corpse.
            if (captured.parts().isEmpty()) {
                PhysicsMobsDeathCore.LOGGER.warn(
                        "No visible model parts were captured for {}", entity.getType().getDescriptionId());
                return;
            }

            ArticulatedFigurePlan blueprint = new ArticulatedFigurePlanner(config).derivePlan(captured);
            // Runs before eviction: if the domain is rebuilt here, active has already been cleared
            // and eviction has nothing to release.
            prepareSimulationDomain((ClientLevel) entity.level(), blueprint);
            // The loop uses >=, so after it active holds fewer than maximumCorpses, leaving room
            // for the new corpse.
            evictOldestCorpse();
            Vector3f velocity = deriveInheritedMotion(entity);
            SimulatedCorpse corpse = scene.spawnCorpse(blueprint, velocity, ThreadLocalRandom.current(),
                    config.chooseEffectLifetime(ThreadLocalRandom.current()));
            active.put(entity.getUUID(), corpse);
            if (config.debugLogging) {
                int renderPieces = blueprint.segments().stream()
                        .mapToInt(segment -> segment.renderPieces().size())
                        .sum();
                PhysicsMobsDeathCore.LOGGER.info(
                        "Created articulated corpse for {}: {} segments / {} links / {} visual layers",
                        entity.getType().getDescriptionId(), blueprint.segments().size(), blueprint.links().size(),
                        renderPieces);
            }
        } catch (Throwable throwable) {
            PhysicsMobsDeathCore.LOGGER.error(
                    "Could not create articulated corpse for {}", entity.getType().getDescriptionId(), throwable);
        }
    }

    private void prepareSimulationDomain(ClientLevel world, ArticulatedFigurePlan blueprint) {
        // The anchor segment's starting position becomes the origin of a new domain.
        Vector3f anchor = blueprint.segments().get(blueprint.anchorSegmentIndex()).initialPosition();
        // Rebuilding closes the old domain and drops every existing corpse and pending capture.
        if (scene == null || sceneWorld != world || scene.requiresOriginRebase(anchor)) {
            releaseSimulationDomain();
            sceneWorld = world;
            scene = new LocalSimulationDomain(runtime, world, anchor);
        }
    }

    private Vector3f deriveInheritedMotion(LivingEntity entity) {
        // Scales the entity's movement, caps horizontal speed while keeping its direction, then
        // clamps vertical speed separately.
        Vec3 inherited = entity.getDeltaMovement().scale(config.inheritedVelocityMultiplier);
        Vector3f velocity = new Vector3f((float) inherited.x, (float) inherited.y, (float) inherited.z);

        float horizontalSquared = velocity.x * velocity.x + velocity.z * velocity.z;
        float maximumHorizontal = (float) config.maximumInheritedHorizontalSpeed;
        if (horizontalSquared > maximumHorizontal * maximumHorizontal && horizontalSquared > 0.0f) {
            // Example: velocity (3, 0, 4) has horizontal speed 5; with a maximum of 2 the scale is
            // 0.4, giving (1.2, 0, 1.6).
            float scale = maximumHorizontal / (float) Math.sqrt(horizontalSquared);
            velocity.x *= scale;
            velocity.z *= scale;
        }
        velocity.y = Math.clamp(velocity.y,
                (float) -config.maximumInheritedDownwardSpeed,
                (float) config.maximumInheritedUpwardSpeed);
        return velocity;
    }

    private void evictOldestCorpse() {
        // If maximumCorpses is 0 or less, this empties active and the hasNext check ends the loop.
        while (active.size() >= config.maximumCorpses) {
            Iterator<Map.Entry<UUID, SimulatedCorpse>> iterator = active.entrySet().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            Map.Entry<UUID, SimulatedCorpse> oldest = iterator.next();
            iterator.remove();
            attempted.remove(oldest.getKey());
            if (scene != null) {
                scene.releaseCorpse(oldest.getValue());
            } else {
                oldest.getValue().close();
            }
        }
    }

    public void advanceFrame(Minecraft client) {
        if (closed) {
            return;
        }
        long now = System.nanoTime();
        // Nanoseconds become seconds; the first frame after start or release steps by 0.
        double elapsed = previousFrameNanos == 0L ? 0.0 : (now - previousFrameNanos) * 1.0e-9;
        previousFrameNanos = now;

        // Runs before the level checks, so stale captures are dropped even when no domain exists.
        discardStaleSnapshots(now);
        if (client.level == null) {
            releaseSimulationDomain();
            return;
        }
        // A level change releases everything; the next death builds a domain for the new level.
        if (scene != null && sceneWorld != client.level) {
            releaseSimulationDomain();
            return;
        }
        if (scene == null) {
            return;
        }
        // The whole domain is stepped once per frame, then each corpse's lifecycle and particles
        // are advanced.
        scene.simulateFrame(elapsed);

        Iterator<Map.Entry<UUID, SimulatedCorpse>> iterator = active.entrySet().iterator();
        Vec3 camera = client.gameRenderer.getMainCamera().position();
        double maximumDistanceSquared = config.maximumSimulationDistance * config.maximumSimulationDistance;
        while (iterator.hasNext()) {
            Map.Entry<UUID, SimulatedCorpse> entry = iterator.next();
            SimulatedCorpse corpse = entry.getValue();
            // Comparing the flag before and after the clock advance detects the frame in which the
            // effect sequence starts.
            boolean effectWasStarted = corpse.effectSequenceActive();
            corpse.advanceLifecycleClock(elapsed);
            if (!effectWasStarted && corpse.effectSequenceActive() && config.debugLogging) {
                PhysicsMobsDeathCore.LOGGER.info(
                        "Five-second delay completed; starting the side-burn and spirit effects");
            }
            corpse.emitEffectParticles(client.level, elapsed, ThreadLocalRandom.current());
            Vector3f root = corpse.anchorPosition();
            double dx = root.x - camera.x;
            double dy = root.y - camera.y;
            double dz = root.z - camera.z;
            // Example: with a 64-block limit the squared limit is 4096, so a corpse 70 blocks away
            // (4900) is released. A NaN distance compares false and keeps the corpse.
            if (!corpse.lifecycleComplete() && !(dx * dx + dy * dy + dz * dz > maximumDistanceSquared)) {
                continue;
            }
            iterator.remove();
            // Forgetting the UUID lets the same entity be queued again later.
            attempted.remove(entry.getKey());
            scene.releaseCorpse(corpse);
        }
    }

    private void discardStaleSnapshots(long now) {
        Iterator<Map.Entry<UUID, PendingCapture>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, PendingCapture> entry = iterator.next();
            PendingCapture value = entry.getValue();
            // A removed entity is forgotten fully; a timeout only drops the capture and keeps the
            // UUID in attempted.
            if (value.subject().isRemoved()) {
                iterator.remove();
                attempted.remove(entry.getKey());
            } else if (now - value.createdNanos() > CAPTURE_TIMEOUT_NANOS) {
                iterator.remove();
            }
        }
    }

    public Iterable<SimulatedCorpse> visibleCorpses() {
        // A live view of active in insertion order, oldest corpse first.
        return active.values();
    }

    public float interpolationFraction() {
        // 0 when there is no domain.
        return scene == null ? 0.0f : scene.interpolationFraction();
    }

    public void invalidateWorldCollision(ClientLevel world, BlockPos position) {
        // Block changes are forwarded only when they come from the domain's own level.
        if (scene != null && sceneWorld == world) {
            scene.invalidateWorldCollision(position);
        }
    }

    private void releaseSimulationDomain() {
        // Drops all tracking state and resets frame timing so the next frame steps by 0.
        captureSession = null;
        pending.clear();
        attempted.clear();
        active.clear();
        if (scene != null) {
            scene.close();
            scene = null;
        }
        sceneWorld = null;
        previousFrameNanos = 0L;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        releaseSimulationDomain();
        runtime.close();
    }

    private record PendingCapture(LivingEntity subject, long createdNanos) {
    }
}
