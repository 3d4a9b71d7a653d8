// Stand-in for Minecraft's Blocks: the few block states the sample scene uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    public static final BlockState AIR = new BlockState("minecraft:air", true, VoxelShape.empty(), FluidState.EMPTY);
    public static final BlockState STONE = new BlockState("minecraft:stone", false, VoxelShape.block(), FluidState.EMPTY);
    /** A bottom slab: one box filling the lower half of the block. */
    public static final BlockState STONE_SLAB = new BlockState("minecraft:stone_slab", false,
        VoxelShape.box(0.0, 0.0, 0.0, 1.0, 0.5, 1.0), FluidState.EMPTY);
    public static final BlockState WATER = new BlockState("minecraft:water", false, VoxelShape.empty(), FluidState.WATER);

    private Blocks() {
    }
}
