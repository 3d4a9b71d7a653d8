// Stand-in for Minecraft's ColorTargetState: the blend applied to the colour target.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}
