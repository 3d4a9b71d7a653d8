// Stand-in for Minecraft's HumanoidModel with the game's part names and sizes: head (with hat),
// body, arms and legs, in model units of 1/16 block.
package net.minecraft.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class HumanoidModel extends EntityModel<LivingEntityRenderState> {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.hat = head.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    /** Builds the part tree; inflate grows every cube, as outer layers do. */
    public static ModelPart createMesh(float inflate) {
        // Returns the finished part tree directly, where the game returns a mesh definition that
        // is baked later with a texture size.
        Map<String, ModelPart> headChildren = new LinkedHashMap<>();
        headChildren.put("hat", part(0, 0, 0, new ModelPart.Cube(-4, -8, -4, 8, 8, 8, inflate + 0.5F)));
        Map<String, ModelPart> children = new LinkedHashMap<>();
        children.put("head", new ModelPart(List.of(new ModelPart.Cube(-4, -8, -4, 8, 8, 8, inflate)), headChildren));
        children.put("body", part(0, 0, 0, new ModelPart.Cube(-4, 0, -2, 8, 12, 4, inflate)));
        children.put("right_arm", part(-5, 2, 0, new ModelPart.Cube(-3, -2, -2, 4, 12, 4, inflate)));
        children.put("left_arm", part(5, 2, 0, new ModelPart.Cube(-1, -2, -2, 4, 12, 4, inflate)));
        children.put("right_leg", part(-1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, inflate)));
        children.put("left_leg", part(1.9F, 12, 0, new ModelPart.Cube(-2, 0, -2, 4, 12, 4, inflate)));
        return new ModelPart(List.of(), children);
    }

    private static ModelPart part(float x, float y, float z, ModelPart.Cube cube) {
        ModelPart part = new ModelPart(List.of(cube), Map.of());
        part.setPos(x, y, z);
        return part;
    }
}
