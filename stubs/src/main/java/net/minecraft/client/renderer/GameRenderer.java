// Stand-in for Minecraft's GameRenderer: one frame renders the level when there is one.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(float partialTick) {
        if (minecraft.level != null) {
            minecraft.levelRenderer.renderLevel(mainCamera, partialTick);
        }
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
