// Stand-in for Minecraft's RenderTarget: a frame buffer, here only the two views it hands out.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView colorTextureView;
    private final GpuTextureView depthTextureView;

    public RenderTarget(String label) {
        this.colorTextureView = new GpuTextureView(label + "/color");
        this.depthTextureView = new GpuTextureView(label + "/depth");
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
