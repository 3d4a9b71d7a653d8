// Stand-in for Minecraft's SubmitNodeCollection: queues submitted models and parts with a copy of
// their pose, then replays them into a buffer source.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class SubmitNodeCollection {
    private final List<Submission> submissions = new ArrayList<>();

    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int light, int overlay, int color, TextureAtlasSprite sprite, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumbling) {
        // The outline colour and crumbling overlay are accepted but never used here, where the
        // game also queues outline and crumbling draws from them.
        PoseStack.Pose pose = copy(poseStack);
        submissions.add((buffers) -> {
            model.setupAnim(state);
            model.renderToBuffer(stackOf(pose), consumer(buffers, renderType, sprite), light, overlay, color);
        });
    }

    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                TextureAtlasSprite sprite, boolean sheeted, boolean hasFoil, int outlineColor,
                                ModelFeatureRenderer.CrumblingOverlay crumbling, int color) {
        // The sheeted and foil flags are ignored in this stub, so no enchantment glint is drawn as
        // it is in the game.
        PoseStack.Pose pose = copy(poseStack);
        submissions.add((buffers) -> part.render(stackOf(pose), consumer(buffers, renderType, sprite), light, overlay, color));
    }

    public int size() {
        return submissions.size();
    }

    /** Draws every queued submission in order and empties the queue. */
    public void render(MultiBufferSource buffers) {
        for (Submission submission : submissions) {
            submission.draw(buffers);
        }
        submissions.clear();
    }

    private static VertexConsumer consumer(MultiBufferSource buffers, RenderType renderType, TextureAtlasSprite sprite) {
        VertexConsumer consumer = buffers.getBuffer(renderType);
        return sprite == null ? consumer : sprite.wrap(consumer);
    }

    private static PoseStack.Pose copy(PoseStack poseStack) {
        PoseStack.Pose pose = new PoseStack().last();
        pose.set(poseStack.last());
        return pose;
    }

    private static PoseStack stackOf(PoseStack.Pose pose) {
        PoseStack stack = new PoseStack();
        stack.last().set(pose);
        return stack;
    }

    private interface Submission {
        void draw(MultiBufferSource buffers);
    }
}
