/*
 * Immutable result of one capture: the entity, its UUID read at construction, the base render type
 * and texture, the part snapshots in the order given, and an identity index from model part to
 * snapshot.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public final class EntityVisualSnapshot {
    private final UUID entityUuid;
    private final LivingEntity sourceEntity;
    private final RenderType renderLayer;
    private final Identifier baseTexture;
    private final List<PartVisualSnapshot> parts;
    private final Map<Object, PartVisualSnapshot> bySource;

    public EntityVisualSnapshot(
        LivingEntity sourceEntity,
        RenderType renderLayer,
        Identifier baseTexture,
        List<PartVisualSnapshot> parts
    ) {
        this.entityUuid = sourceEntity.getUUID();
        this.sourceEntity = sourceEntity;
        this.renderLayer = renderLayer;
        this.baseTexture = baseTexture;
        this.parts = List.copyOf(parts);
        // Identity lookup, and putIfAbsent keeps the first snapshot for a part, so with
        // path-sorted input a part drawn on several layers resolves to its earliest entry.
        IdentityHashMap<Object, PartVisualSnapshot> index = new IdentityHashMap<>();
        for (PartVisualSnapshot part : parts) {
            index.putIfAbsent(part.source(), part);
        }
        this.bySource = index;
    }

    public UUID entityUuid() {
        return entityUuid;
    }

    public LivingEntity sourceEntity() {
        return sourceEntity;
    }

    public RenderType renderLayer() {
        return renderLayer;
    }

    public Identifier baseTexture() {
        return baseTexture;
    }

    public List<PartVisualSnapshot> parts() {
        return parts;
    }

    /**
     * Matches by reference, not by equals; returns null for a part that was never captured.
     */
    public PartVisualSnapshot find(Object source) {
        return bySource.get(source);
    }
}
