/*
 * Checks that terrain collision around a corpse is built in cells, cached, rebuilt when
 * invalidated and dropped after the retention time, by counting block-state reads on a test level.
 * Each test places blocks and spawns a humanoid corpse whose anchor segment also sets the domain
 * origin. It then steps frames through readsDuring and compares the read counts. The second test
 * shrinks the thread's free stack to show that a cell full of slabs can still be built.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlan;
import com.sellerel.physicsmobsdeath.client.rigplan.ArticulatedFigurePlanner;
import com.sellerel.physicsmobsdeath.client.snapshot.Captures;
import com.sellerel.physicsmobsdeath.client.snapshot.EntitySnapshotSession;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Random;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.junit.jupiter.api.Test;

class WorldCollisionWindowTest {
    /** Counts block reads, which happen only when a terrain cell is built. */
    static final class CountingLevel extends ClientLevel {
        int reads;

        @Override
        public BlockState getBlockState(BlockPos pos) {
            reads++;
            return super.getBlockState(pos);
        }

        /**
         * Fluids are reported empty for every position without a read, so only block-state lookups
         * add to the count.
         */
        @Override
        public FluidState getFluidState(BlockPos pos) {
            return FluidState.EMPTY;
        }
    }

    /** One cell is 4 x 4 x 4 blocks; a radius of two cells covers 5 x 5 x 5 of them. */
    private static final int WINDOW_READS = 125 * 64;

    private final CountingLevel level = new CountingLevel();

    /**
     * Steps the domain the given number of frames at 1/60 s each and returns how many block reads
     * those frames caused.
     */
    private int readsDuring(LocalSimulationDomain domain, int frames) {
        int before = level.reads;
        for (int frame = 0; frame < frames; frame++) {
            domain.simulateFrame(1.0 / 60.0);
        }
        return level.reads - before;
    }

    /**
     * Shifts every segment's native body by the same (dx, dy, 0), so the whole corpse jumps
     * without changing shape.
     */
    private static void move(SimulatedCorpse corpse, float dx, float dy) {
        for (NativeBodyHandle segment : corpse.segments()) {
            segment.translateNativeActor(new Vector3f(dx, dy, 0));
        }
    }

    /** A humanoid standing at (0.5, 64, 0.5). */
    private static ArticulatedFigurePlan standingFigure(MotionTuning tuning) {
        HumanoidModel model = new HumanoidModel(HumanoidModel.createMesh(0));
        EntitySnapshotSession session =
                new EntitySnapshotSession(Captures.mob(), model, Captures.BASE, Captures.TEXTURE, new Vec3(0.5, 64, 0.5));
        PoseStack pose = new PoseStack();
        // The mirrored scale and the 1.501 lift stand the captured parts upright above the session
        // position, where the tests put their floor.
        pose.translate(0, 1.501, 0);
        pose.scale(-1, -1, 1);
        Captures.record(session, model.root(), pose, Captures.CONSUMER);
        return new ArticulatedFigurePlanner(tuning).derivePlan(session.completeSnapshot());
    }

    @Test
    void cellsAreBuiltOnceRebuiltWhenInvalidatedAndDroppedAfterTheRetention() {
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) {
                level.setBlock(new BlockPos(x, 63, z), Blocks.STONE, 3);
            }
        }
        MotionTuning tuning = new MotionTuning();
        // A retention of 20 is short enough for the 27 frames run later to outlast it.
        tuning.terrainRetentionTicks = 20;
        tuning.sanitize();
        ArticulatedFigurePlan plan = standingFigure(tuning);

        try (NativeEngineContext engine = new NativeEngineContext(tuning);
             LocalSimulationDomain domain = new LocalSimulationDomain(engine, level,
                     plan.segments().get(plan.anchorSegmentIndex()).initialPosition())) {
            // The count is cleared just before spawning, so only reads from building the terrain
            // are compared.
            level.reads = 0;
            SimulatedCorpse corpse = domain.spawnCorpse(plan, new Vector3f(), new Random(3), 10);
            // Spawning builds the whole window at once, 125 cells of 64 blocks or 8000 reads. The
            // following frame reuses those cells and reads nothing.
            assertEquals(WINDOW_READS, level.reads);
            assertEquals(0, readsDuring(domain, 1));

            domain.invalidateWorldCollision(new BlockPos(0, 63, 0));
            // Invalidating a block inside the window rebuilds only its cell, 4 x 4 x 4 = 64 reads.
            // The block at (100, 63, 100) lies in no built cell, so nothing is rebuilt.
            assertEquals(64, readsDuring(domain, 1));
            domain.invalidateWorldCollision(new BlockPos(100, 63, 100));
            assertEquals(0, readsDuring(domain, 1));

            // Away and back within the retention: the old cells are still there.
            move(corpse, 40, 0);
            // A 40-block shift is ten cells, more than the five-cell width of the window, so the
            // new window shares no cell with the old one and is built in full.
            assertEquals(WINDOW_READS, readsDuring(domain, 2));
            move(corpse, -40, 0);
            assertEquals(0, readsDuring(domain, 2));

            // Away for longer than the retention (lifted by about as much as it falls meanwhile):
            // coming back rebuilds the whole window.
            move(corpse, 40, 1);
            // The reads here are not checked; these 27 frames only need to outlast the retention
            // of 20 so the old cells are dropped.
            readsDuring(domain, 27);
            move(corpse, -40, 0);
            assertEquals(WINDOW_READS, readsDuring(domain, 2));
        }
    }

    @Test
    void aCellOfSlabsIsBuiltWithLittleOfTheThreadsStackLeft() {
        // One 8 x 8 x 8 cell under the figure, filled with slabs: 512 boxes.
        for (int x = 0; x < 8; x++) {
            for (int y = 56; y < 64; y++) {
                for (int z = 0; z < 8; z++) {
                    level.setBlock(new BlockPos(x, y, z), Blocks.STONE_SLAB, 3);
                }
            }
        }
        MotionTuning tuning = new MotionTuning();
        // Cells of 8 blocks with a radius of one give a 3 x 3 x 3 window of 27 cells, each read as
        // 512 blocks.
        tuning.terrainCellSize = 8;
        tuning.terrainRadiusCells = 1;
        tuning.sanitize();
        ArticulatedFigurePlan plan = standingFigure(tuning);

        try (NativeEngineContext engine = new NativeEngineContext(tuning);
             LocalSimulationDomain domain = new LocalSimulationDomain(engine, level,
                     plan.segments().get(plan.anchorSegmentIndex()).initialPosition());
             MemoryStack stack = MemoryStack.stackPush()) {
            // Only 16 KiB of the thread's stack stay free, less than the cell's boxes would take
            // if they were all held at once.
            stack.nmalloc(8, stack.getPointer() - 16 * 1024);
            level.reads = 0;
            // The real check is that this spawn completes with the stack this low. The count then
            // shows that every block of all 27 cells was read exactly once.
            domain.spawnCorpse(plan, new Vector3f(), new Random(3), 10);
            assertEquals(27 * 512, level.reads);
        }
    }
}
