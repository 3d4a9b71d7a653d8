// Stand-in for Minecraft's BlockState: a block's collision shape and fluid.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final String name;
    private final boolean air;
    private final VoxelShape collisionShape;
    private final FluidState fluidState;

    public BlockState(String name, boolean air, VoxelShape collisionShape, FluidState fluidState) {
        this.name = name;
        this.air = air;
        this.collisionShape = collisionShape;
        this.fluidState = fluidState;
    }

    public boolean isAir() {
        return air;
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return collisionShape;
    }

    public boolean isCollisionShapeFullBlock(Level level, BlockPos pos) {
        // True only for the shared full cube; the game tests the shape's coverage, so any full box
        // counts.
        return collisionShape == VoxelShape.block();
    }

    public FluidState getFluidState() {
        return fluidState;
    }

    @Override
    public String toString() {
        return "Block{" + name + "}";
    }
}
