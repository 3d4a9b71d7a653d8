/*
 * Exposes the private cube list and named child map of a ModelPart, so its geometry can be walked
 * part by part after casting to this interface.
 */
package com.sellerel.physicsmobsdeath.hooks.client;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ModelPart.class)
public interface ModelPartGeometryView {
	@Accessor("cubes")
	List<ModelPart.Cube> physicsMobsDeath$getCuboids();

	@Accessor("children")
	Map<String, ModelPart> physicsMobsDeath$getChildren();
}
