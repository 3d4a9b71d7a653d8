// Stand-in for Minecraft's LivingEntityRenderState: what is extracted from a living entity for one
// frame.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState {
    public double x;
    public double y;
    public double z;
    public float bodyRot;
    public float deathTime;
    public boolean isInvisible;
    public int lightCoords = 15728880;
}
