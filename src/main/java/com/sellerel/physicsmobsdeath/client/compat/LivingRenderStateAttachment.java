package com.sellerel.physicsmobsdeath.client.compat;

import net.minecraft.world.entity.LivingEntity;

/** Lets a render state carry the living entity it belongs to. */
public interface LivingRenderStateAttachment {
    /**
     * Returns the entity most recently attached to this render state.
     */
    LivingEntity physicsMobsDeath$getSourceEntity();

    void physicsMobsDeath$setSourceEntity(LivingEntity entity);
}
