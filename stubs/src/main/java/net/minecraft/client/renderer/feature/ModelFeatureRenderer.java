// Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling overlay type.
package net.minecraft.client.renderer.feature;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** Block-breaking progress drawn over a model. */
    public record CrumblingOverlay(int progress) {
    }
}
