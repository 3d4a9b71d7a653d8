// Part of the stand-in host: builds the sample scene that the example and the tests play, a stone
// floor with a lower floor beneath it, optionally a water pool, and sample mobs standing above it.
package net.minecraft.client.main;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class SampleScene {
    /** Top of the main floor; the mobs stand on it. */
    public static final int FLOOR_TOP = 64;
    /** Top of the lower floor, four blocks further down. */
    public static final int LOWER_FLOOR_TOP = 60;
    private static final int HALF_WIDTH = 10;

    private final ClientLevel level;
    private final List<LivingEntity> mobs = new ArrayList<>();

    private SampleScene(ClientLevel level) {
        this.level = level;
    }

    /** Gives the client a new level with the floors and the mobs, two blocks apart along x. */
    public static SampleScene create(Minecraft minecraft, int mobCount, boolean water) {
        ClientLevel level = new ClientLevel();
        for (int x = -HALF_WIDTH; x <= HALF_WIDTH; x++) {
            for (int z = -HALF_WIDTH; z <= HALF_WIDTH; z++) {
                level.setBlock(new BlockPos(x, LOWER_FLOOR_TOP - 1, z), Blocks.STONE, 3);
                boolean pool = water && Math.abs(x) <= HALF_WIDTH - 2 && Math.abs(z) <= HALF_WIDTH - 2;
                for (int y = LOWER_FLOOR_TOP; y < FLOOR_TOP; y++) {
                    // The pool fills the space down to the lower floor; elsewhere the upper floor
                    // is one layer of stone.
                    BlockState state = pool ? Blocks.WATER : y == FLOOR_TOP - 1 ? Blocks.STONE : Blocks.AIR;
                    level.setBlock(new BlockPos(x, y, z), state, 3);
                }
            }
        }
        SampleScene scene = new SampleScene(level);
        for (int index = 0; index < mobCount; index++) {
            LivingEntity mob = new LivingEntity(EntityType.DROWNED, level);
            mob.setPos(0.5 + 2 * index - (mobCount - 1), FLOOR_TOP, 0.5);
            level.addEntity(mob);
            scene.mobs.add(mob);
        }
        minecraft.level = level;
        minecraft.gameRenderer.getMainCamera().setPosition(new Vec3(0.5, FLOOR_TOP + 1.6, 8.5));
        return scene;
    }

    /** Kills every mob as the server would report it, each knocked back along +x. */
    public void killAll() {
        for (LivingEntity mob : mobs) {
            mob.setDeltaMovement(new Vec3(0.4, 0.3, 0.1));
            mob.handleEntityEvent((byte) 3);
        }
    }

    /** Removes the upper floor (water or stone) in a square of the given radius around a point. */
    public void breakFloorAround(Vec3 point, int radius) {
        int centerX = (int) Math.floor(point.x);
        int centerZ = (int) Math.floor(point.z);
        for (int x = centerX - radius; x <= centerX + radius; x++) {
            for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                for (int y = LOWER_FLOOR_TOP; y < FLOOR_TOP; y++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.AIR, 3);
                }
            }
        }
    }

    public ClientLevel level() {
        return level;
    }

    public List<LivingEntity> mobs() {
        return mobs;
    }
}
