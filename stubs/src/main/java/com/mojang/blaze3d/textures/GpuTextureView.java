// Stand-in for Minecraft's GpuTextureView: no GPU here, a named handle only.
package com.mojang.blaze3d.textures;

public record GpuTextureView(String label) {
}
