// Stand-in for Minecraft's DamageSource: the kind of damage that killed an entity.
package net.minecraft.world.damagesource;

public record DamageSource(String type) {
}
