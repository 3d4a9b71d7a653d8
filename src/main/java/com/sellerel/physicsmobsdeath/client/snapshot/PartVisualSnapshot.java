/*
 * Derives all geometry once in the constructor from the cubes and the world matrix; after that
 * every field is read-only, and matrix and pivot reads return copies.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Captured render state of one {@link ModelPart}: its world matrix, world-space pivot, cube corner
 * vertices and the volume of their axis-aligned bounding box.
 */
public final class PartVisualSnapshot {
    /**
     * Cube bounds are stored in model pixels; scaling by one sixteenth puts them in the units the
     * pose matrix works in, so a cube from -4 to 4 spans -0.25 to 0.25.
     */
    private static final float MODEL_UNIT = 1.0F / 16.0F;

    private final ModelPart source;
    private final ModelPart parent;
    private final String path;
    private final List<ModelPart.Cube> cuboids;
    private final RenderType renderLayer;
    private final int color;
    private final boolean physicalCandidate;
    private final Matrix4f worldMatrix;
    private final Vector3f pivotWorld;
    private final List<Vector3f> worldVertices;
    private final float volume;

    public PartVisualSnapshot(
        ModelPart source,
        ModelPart parent,
        String path,
        List<ModelPart.Cube> cuboids,
        RenderType renderLayer,
        int color,
        boolean physicalCandidate,
        Matrix4f worldMatrix
    ) {
        this.source = source;
        this.parent = parent;
        this.path = path;
        this.cuboids = List.copyOf(cuboids);
        this.renderLayer = renderLayer;
        this.color = color;
        this.physicalCandidate = physicalCandidate;
        this.worldMatrix = new Matrix4f(worldMatrix);
        // Transforming the origin yields the matrix's translation, which is the part's pivot in
        // world space.
        this.pivotWorld = worldMatrix.transformPosition(new Vector3f());
        // Uses the caller's matrix, which is not changed; transformPosition writes only into the
        // vector passed to it.
        this.worldVertices = Collections.unmodifiableList(captureVertices(cuboids, worldMatrix));
        this.volume = calculateVolume(worldVertices);
    }

    /**
     * Eight corners per cube, with x outermost and z innermost, so corner x,y,z sits at index
     * 4x+2y+z within its cube's block: the min corner comes first and the max corner last.
     */
    private static List<Vector3f> captureVertices(List<ModelPart.Cube> cuboids, Matrix4f worldMatrix) {
        List<Vector3f> vertices = new ArrayList<>(cuboids.size() * 8);
        for (ModelPart.Cube cube : cuboids) {
            float minX = cube.minX * MODEL_UNIT;
            float minY = cube.minY * MODEL_UNIT;
            float minZ = cube.minZ * MODEL_UNIT;
            float maxX = cube.maxX * MODEL_UNIT;
            float maxY = cube.maxY * MODEL_UNIT;
            float maxZ = cube.maxZ * MODEL_UNIT;
            for (int x = 0; x < 2; x++) {
                for (int y = 0; y < 2; y++) {
                    for (int z = 0; z < 2; z++) {
                        Vector3f localVertex = new Vector3f(
                            x == 0 ? minX : maxX,
                            y == 0 ? minY : maxY,
                            z == 0 ? minZ : maxZ
                        );
                        vertices.add(worldMatrix.transformPosition(localVertex));
                    }
                }
            }
        }
        return vertices;
    }

    /**
     * The axis-aligned box around the world-space corners, not the sum of cube volumes: gaps
     * between cubes count, and rotation grows it. One 8-pixel cube gives 0.5 cubed, 0.125; turned
     * 45 degrees about Y, its box is about 0.707 by 0.5 by 0.707, roughly 0.25. Any scale in the
     * pose is included. An empty list gives 0.
     */
    private static float calculateVolume(List<Vector3f> vertices) {
        if (vertices.isEmpty()) {
            return 0.0F;
        }
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        for (Vector3f vertex : vertices) {
            minX = Math.min(minX, vertex.x);
            minY = Math.min(minY, vertex.y);
            minZ = Math.min(minZ, vertex.z);
            maxX = Math.max(maxX, vertex.x);
            maxY = Math.max(maxY, vertex.y);
            maxZ = Math.max(maxZ, vertex.z);
        }
        return Math.max(0.0F, maxX - minX) * Math.max(0.0F, maxY - minY) * Math.max(0.0F, maxZ - minZ);
    }

    public ModelPart source() { return source; }
    public ModelPart parent() { return parent; }
    public String path() { return path; }
    public List<ModelPart.Cube> cuboids() { return cuboids; }
    public RenderType renderLayer() { return renderLayer; }
    public int color() { return color; }
    public boolean physicalCandidate() { return physicalCandidate; }
    public Matrix4f worldMatrix() { return new Matrix4f(worldMatrix); }
    public Vector3f pivotWorld() { return new Vector3f(pivotWorld); }
    public List<Vector3f> worldVertices() { return worldVertices; }
    public float volume() { return volume; }
}
