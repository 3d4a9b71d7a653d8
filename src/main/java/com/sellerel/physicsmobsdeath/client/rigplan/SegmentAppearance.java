/*
 * Renderable piece of a segment: cubes, render type, color and a body-relative matrix. The cube
 * list becomes an unmodifiable copy, and the matrix is copied in and on each read.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;

public record SegmentAppearance(
    String path,
    List<ModelPart.Cube> cuboids,
    RenderType renderLayer,
    int color,
    Matrix4f bodyLocalMatrix
) {
    public SegmentAppearance {
        cuboids = List.copyOf(cuboids);
        bodyLocalMatrix = new Matrix4f(bodyLocalMatrix);
    }

    @Override
    public Matrix4f bodyLocalMatrix() {
        return new Matrix4f(bodyLocalMatrix);
    }
}
