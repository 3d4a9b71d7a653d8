// Stand-in for Minecraft's OutputTarget: where a render type draws.
package net.minecraft.client.renderer.rendertype;

public enum OutputTarget {
    MAIN_TARGET
}
