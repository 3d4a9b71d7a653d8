// Stand-in for Minecraft's LivingEntityRenderer: extracts a render state, then submits the body
// model and the feature layers with the game's entity transform.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState,
        M extends EntityModel<? super S>> {
    protected M model;
    protected final List<RenderLayer<S>> layers = new ArrayList<>();

    protected LivingEntityRenderer(M model) {
        this.model = model;
    }

    protected final void addLayer(RenderLayer<S> layer) {
        layers.add(layer);
    }

    public abstract S createRenderState();

    public abstract Identifier getTextureLocation(S state);

    /**
     * Copied without interpolation; the game blends position and body rotation from the previous
     * tick by partialTick.
     */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.position().x;
        state.y = entity.position().y;
        state.z = entity.position().z;
        state.bodyRot = entity.getYBodyRot();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
        state.isInvisible = entity.isInvisible();
    }

    /**
     * translucent and glowing are ignored; the game picks translucent or outline types from them.
     */
    protected RenderType getRenderType(S state, boolean bodyVisible, boolean translucent, boolean glowing) {
        return bodyVisible ? RenderTypes.entityCutoutNoCull(getTextureLocation(state)) : null;
    }

    public void submit(S state, PoseStack poseStack, SubmitNodeCollection collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - state.bodyRot)));
        if (state.deathTime > 0.0F) {
            // The game's dying body tips over sideways during its death ticks.
            float fall = Math.min(1.0F, (float) Math.sqrt(Math.max(0.0F, state.deathTime - 1.0F) / 20.0F * 1.6F));
            poseStack.mulPose(new Quaternionf().rotationZ((float) Math.toRadians(fall * 90.0F)));
        }
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        poseStack.translate(0.0F, -1.501F, 0.0F);
        RenderType renderType = getRenderType(state, !state.isInvisible, false, false);
        if (renderType != null) {
            collector.submitModel(model, state, poseStack, renderType, state.lightCoords, OverlayTexture.NO_OVERLAY,
                -1, null, 0, null);
            // Only reached for a visible body; the game submits layers even on an invisible mob.
            for (RenderLayer<S> layer : layers) {
                layer.submit(poseStack, collector, state.lightCoords, state);
            }
        }
        poseStack.popPose();
    }
}
