// Stand-in for Minecraft's RenderLayer: a feature drawn over a living entity's body.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public abstract class RenderLayer<S extends LivingEntityRenderState> {
    /**
     * The game's submit also takes yaw and pitch.
     */
    public abstract void submit(PoseStack poseStack, SubmitNodeCollection collector, int light, S state);
}
