// Stand-in for Minecraft's drowned renderer: the sample mob, a humanoid body plus an outer layer
// drawn with a second texture.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class DrownedRenderer extends LivingEntityRenderer<LivingEntity, LivingEntityRenderState, HumanoidModel> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/zombie/drowned.png");
    private static final Identifier OUTER_TEXTURE =
        Identifier.withDefaultNamespace("textures/entity/zombie/drowned_outer_layer.png");

    /**
     * Takes no arguments, whereas the game's constructor takes a renderer context and extends the
     * zombie renderer with drowned models rather than plain humanoid ones.
     */
    public DrownedRenderer() {
        super(new HumanoidModel(HumanoidModel.createMesh(0.0F)));
        HumanoidModel outerModel = new HumanoidModel(HumanoidModel.createMesh(0.25F));
        addLayer(new RenderLayer<>() {
            @Override
            public void submit(PoseStack poseStack, SubmitNodeCollection collector, int light,
                               LivingEntityRenderState state) {
                collector.submitModel(outerModel, state, poseStack, RenderTypes.entityCutoutNoCull(OUTER_TEXTURE),
                    light, OverlayTexture.NO_OVERLAY, -1, null, 0, null);
            }
        });
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return TEXTURE;
    }
}
