// Stand-in for Minecraft's RenderTypes: one entity render type per texture, returned by the same
// instance every time.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<Identifier, RenderType> ENTITY_CUTOUT_NO_CULL = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    public static RenderType entityCutoutNoCull(Identifier texture) {
        return ENTITY_CUTOUT_NO_CULL.computeIfAbsent(texture, key -> RenderType.create("entity_cutout_no_cull",
            RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_NO_CULL)
                .withTexture("Sampler0", key)
                .useOverlay()
                .createRenderSetup()));
    }
}
