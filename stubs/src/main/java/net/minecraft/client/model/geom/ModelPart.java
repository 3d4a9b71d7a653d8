// Stand-in for Minecraft's ModelPart: a posed node of cubes and named children that transforms
// itself and emits its cubes as quads.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new java.util.NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Pivot in model units (1/16 block), then Z, Y, X rotation, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(poseStack.last(), consumer, light, overlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, light, overlay, color);
        }
        poseStack.popPose();
    }

    /** An axis-aligned box in model units. */
    public static final class Cube {
        private static final float[][] FACE_NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}
        };

        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        public Cube(float x, float y, float z, float width, float height, float depth, float grow) {
            this.minX = x - grow;
            this.minY = y - grow;
            this.minZ = z - grow;
            this.maxX = x + width + grow;
            this.maxY = y + height + grow;
            this.maxZ = z + depth + grow;
        }

        /** Six faces, each a quad of four vertices. */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float[] xs = {minX / 16.0F, maxX / 16.0F};
            float[] ys = {minY / 16.0F, maxY / 16.0F};
            float[] zs = {minZ / 16.0F, maxZ / 16.0F};
            for (float[] normal : FACE_NORMALS) {
                Vector3f transformedNormal = pose.normal().transform(normal[0], normal[1], normal[2], new Vector3f());
                int axis = normal[0] != 0 ? 0 : normal[1] != 0 ? 1 : 2;
                int side = normal[axis] > 0 ? 1 : 0;
                for (int corner = 0; corner < 4; corner++) {
                    // Walks the face's four corners around its two free axes.
                    int a = corner == 1 || corner == 2 ? 1 : 0;
                    int b = corner >= 2 ? 1 : 0;
                    float[] local = new float[3];
                    local[axis] = (axis == 0 ? xs : axis == 1 ? ys : zs)[side];
                    int first = (axis + 1) % 3;
                    int second = (axis + 2) % 3;
                    local[first] = (first == 0 ? xs : first == 1 ? ys : zs)[a];
                    local[second] = (second == 0 ? xs : second == 1 ? ys : zs)[b];
                    Vector3f position = pose.pose().transformPosition(local[0], local[1], local[2], new Vector3f());
                    // The UV passed is only the corner's 0 or 1 on the face's two free axes, not
                    // texture coordinates from the part's texture offset as in the game.
                    consumer.addVertex(position.x, position.y, position.z, color, a, b, overlay, light,
                        transformedNormal.x, transformedNormal.y, transformedNormal.z);
                }
            }
        }
    }
}
