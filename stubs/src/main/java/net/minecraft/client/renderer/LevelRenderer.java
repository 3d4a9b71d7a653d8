// Stand-in for Minecraft's LevelRenderer: extracts and submits the living entities, draws the
// submitted models, then runs the later stages (clouds, weather) that draw nothing here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.DrownedRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LevelRenderer {
    private final Minecraft minecraft;
    /**
     * Every living entity is drawn with this one renderer, whatever its type, where the game looks
     * up a renderer per entity type.
     */
    private final DrownedRenderer livingRenderer = new DrownedRenderer();
    private final SubmitNodeCollection submitNodes = new SubmitNodeCollection();
    /** Per entity of the last frame: whether its own (vanilla) body was submitted. */
    private final Map<LivingEntity, Boolean> bodiesSubmitted = new IdentityHashMap<>();

    public LevelRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** No light engine here: every position is fully lit. */
    public static int getLightCoords(Level level, BlockPos pos) {
        // Both arguments are ignored, unlike the game, which packs the level's sky and block light
        // at the position.
        return 15728880;
    }

    public void renderLevel(Camera camera, float partialTick) {
        CameraRenderState cameraState = new CameraRenderState();
        cameraState.pos = camera.position();
        submitEntities(cameraState, partialTick);
        renderEntities(minecraft.renderBuffers().bufferSource());
        minecraft.renderBuffers().bufferSource().endBatch();
        renderClouds();
        renderWeather();
    }

    private void submitEntities(CameraRenderState cameraState, float partialTick) {
        bodiesSubmitted.clear();
        Vec3 camera = cameraState.pos;
        PoseStack poseStack = new PoseStack();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity living) || entity.isRemoved()) {
                continue;
            }
            LivingEntityRenderState state = livingRenderer.createRenderState();
            livingRenderer.extractRenderState(living, state, partialTick);
            int before = submitNodes.size();
            poseStack.pushPose();
            poseStack.translate(state.x - camera.x, state.y - camera.y, state.z - camera.z);
            livingRenderer.submit(state, poseStack, submitNodes, cameraState);
            poseStack.popPose();
            bodiesSubmitted.put(living, submitNodes.size() > before);
        }
    }

    private void renderEntities(MultiBufferSource.BufferSource buffers) {
        submitNodes.render(buffers);
    }

    /**
     * Empty in this stub, where the game draws the clouds at this stage.
     */
    private void renderClouds() {
    }

    /**
     * Empty in this stub, where the game draws rain and snow here.
     */
    private void renderWeather() {
    }

    public Map<LivingEntity, Boolean> bodiesSubmitted() {
        return bodiesSubmitted;
    }
}
