/*
 * Keeps PhysX static collision for the blocks around simulated corpses, split into cubic cells of
 * terrainCellSize blocks. Each refreshTerrainWindow call advances a tick, builds any missing or
 * invalidated cell within terrainRadiusCells of each corpse anchor, stamps the cells it visits,
 * and then evicts cells unused for longer than terrainRetentionTicks. invalidateCellAt only marks
 * a cell; the rebuild waits for a refresh that visits it. A built cell is one static actor placed
 * relative to origin, holding box shapes for partial block shapes and for the boxes
 * SolidRegionCoalescer returns for full blocks. The cells own these native objects and release
 * them on eviction, rebuild or close.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;

import physx.common.PxQuat;
import physx.common.PxTransform;
import physx.common.PxVec3;
import physx.geometry.PxBoxGeometry;
import physx.physics.PxFilterData;
import physx.physics.PxRigidStatic;
import physx.physics.PxScene;
import physx.physics.PxShape;
import physx.physics.PxShapeFlagEnum;
import physx.physics.PxShapeFlags;

public final class WorldCollisionWindow implements AutoCloseable {
    private final NativeEngineContext runtime;
    private final PxScene scene;
    private final ClientLevel world;
    /**
     * Copied, so later changes to the caller's vector do not shift cells already placed; every
     * actor position is the cell's start minus this origin.
     */
    private final Vector3f origin;
    private final MotionTuning config;
    /**
     * Live cells by cell coordinate; each Cell owns its actor and shapes until its close is
     * called.
     */
    private final Map<CellKey, Cell> cells = new HashMap<>();
    /**
     * Cells whose blocks changed; a mark is cleared only when the refresh loop rebuilds a cell
     * that already exists.
     */
    private final Set<CellKey> dirty = new HashSet<>();
    /**
     * Counts refresh calls; cells compare their lastUsedTick against it for eviction.
     */
    private long tick;

    public WorldCollisionWindow(NativeEngineContext runtime, PxScene scene, ClientLevel world, Vector3f origin) {
        this.runtime = runtime;
        this.scene = scene;
        this.world = world;
        this.origin = new Vector3f(origin);
        this.config = runtime.tuning();
    }

    public void refreshTerrainWindow(List<SimulatedCorpse> corpses) {
        tick++;
        int cellSize = config.terrainCellSize;
        int radius = config.terrainRadiusCells;
        for (SimulatedCorpse corpse : corpses) {
            Vector3f position = corpse.anchorPosition();
            // Floor before floorDiv so negative coordinates land in the lower cell: with cell size
            // 16, x = -0.5 floors to -1 and maps to cell -1, not 0.
            int centerX = Math.floorDiv((int) Math.floor(position.x), cellSize);
            int centerY = Math.floorDiv((int) Math.floor(position.y), cellSize);
            int centerZ = Math.floorDiv((int) Math.floor(position.z), cellSize);
            // Visits a (2r+1)^3 block of cells per corpse, e.g. 27 cells for radius 1; cells
            // shared by nearby corpses are looked up in the map, not built twice.
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                for (int y = centerY - radius; y <= centerY + radius; y++) {
                    for (int z = centerZ - radius; z <= centerZ + radius; z++) {
                        CellKey key = new CellKey(x, y, z);
                        Cell cell = cells.get(key);
                        // The || short-circuits, so dirty is only checked and cleared for a cell
                        // that already exists; the stale cell is closed before its replacement is
                        // stored under the same key.
                        if (cell == null || dirty.remove(key)) {
                            if (cell != null) {
                                cell.close(scene);
                            }
                            cell = createCellProxy(key);
                            cells.put(key, cell);
                        }
                        cell.lastUsedTick = tick;
                    }
                }
            }
        }

        // Eviction runs after every corpse is visited, so any cell touched in this call survives;
        // with retention 20, a cell last used at tick 100 is removed on tick 121.
        Iterator<Map.Entry<CellKey, Cell>> iterator = cells.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<CellKey, Cell> entry = iterator.next();
            if (tick - entry.getValue().lastUsedTick > config.terrainRetentionTicks) {
                entry.getValue().close(scene);
                iterator.remove();
            }
        }
    }

    /**
     * Only records the key of the cell holding pos; nothing is rebuilt here, and the key stays
     * marked until a refresh visits an existing cell for it.
     */
    public void invalidateCellAt(BlockPos pos) {
        int cellSize = config.terrainCellSize;
        dirty.add(new CellKey(
                Math.floorDiv(pos.getX(), cellSize),
                Math.floorDiv(pos.getY(), cellSize),
                Math.floorDiv(pos.getZ(), cellSize)));
    }

    /**
     * Scans every block of the cell in z, y, x order and sorts solid blocks into two groups:
     * full-cube collision is flagged in a grid laid out by index, anything else adds its shape's
     * AABBs offset by the block's cell-local position.
     */
    private Cell createCellProxy(CellKey key) {
        int size = config.terrainCellSize;
        int startX = key.x * size;
        int startY = key.y * size;
        int startZ = key.z * size;
        boolean[] fullBlocks = new boolean[size * size * size];
        List<FloatBox> fragmentBoxes = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    cursor.set(startX + x, startY + y, startZ + z);
                    BlockState state = world.getBlockState(cursor);
                    if (state.isAir()) {
                        continue;
                    }
                    VoxelShape shape = state.getCollisionShape(world, cursor);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    if (state.isCollisionShapeFullBlock(world, cursor)) {
                        fullBlocks[index(x, y, z, size)] = true;
                    } else {
                        // Boxes are in cell-local block units: a slab at local (2,0,3) with shape
                        // 0..1, 0..0.5, 0..1 becomes x 2..3, y 0..0.5, z 3..4.
                        for (AABB box : shape.toAabbs()) {
                            fragmentBoxes.add(new FloatBox(
                                    x + box.minX, y + box.minY, z + box.minZ,
                                    x + box.maxX, y + box.maxY, z + box.maxZ));
                        }
                    }
                }
            }
        }

        List<FloatBox> collisionBoxes = new ArrayList<>(fragmentBoxes);
        // Full blocks are represented by the boxes SolidRegionCoalescer returns for the flag grid,
        // taken in the same cell-local integer units.
        for (SolidRegionCoalescer.IntBox box : SolidRegionCoalescer.coalesce(fullBlocks, size)) {
            collisionBoxes.add(new FloatBox(box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ()));
        }
        // A cell with no collision still gets an entry with a null actor, so it is stamped and
        // evicted like the others without touching the scene.
        if (collisionBoxes.isEmpty()) {
            return new Cell(null, List.of(), tick);
        }

        PxRigidStatic actor = null;
        List<PxShape> shapes = new ArrayList<>(collisionBoxes.size());
        boolean inScene = false;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // The actor sits at the cell's world corner shifted by origin; all shape poses below
            // are relative to it.
            PxVec3 actorPosition = PxVec3.createAt(stack, MemoryStack::nmalloc,
                    startX - origin.x, startY - origin.y, startZ - origin.z);
            PxQuat identity = PxQuat.createAt(stack, MemoryStack::nmalloc, 0f, 0f, 0f, 1f);
            PxTransform actorPose = PxTransform.createAt(stack, MemoryStack::nmalloc, actorPosition, identity);
            actor = runtime.sdk().createRigidStatic(actorPose);
            if (actor == null) {
                throw new IllegalStateException("PhysX failed to create terrain collision");
            }

            // Shapes both take part in contacts and answer scene queries.
            byte shapeFlags = (byte) (PxShapeFlagEnum.eSIMULATION_SHAPE.value
                    | PxShapeFlagEnum.eSCENE_QUERY_SHAPE.value);
            PxShapeFlags flags = PxShapeFlags.createAt(stack, MemoryStack::nmalloc, shapeFlags);
            PxFilterData filter = PxFilterData.createAt(stack, MemoryStack::nmalloc,
                    NativeBodyHandle.TERRAIN_GROUP, NativeBodyHandle.DEFAULT_MASK, 0, 0);
            for (FloatBox box : collisionBoxes) {
                float extentX = (float) (box.maxX - box.minX);
                float extentY = (float) (box.maxY - box.minY);
                float extentZ = (float) (box.maxZ - box.minZ);
                // Boxes with a zero or negative side are skipped, since a box geometry needs
                // positive half extents.
                if (extentX <= 0f || extentY <= 0f || extentZ <= 0f) {
                    continue;
                }
                // Each box's structs live in a frame of their own, popped after the box, so a cell
                // of thousands of partial boxes does not run the thread's stack out.
                try (MemoryStack frame = stack.push()) {
                    // PxBoxGeometry takes half extents, so a 1 x 0.5 x 1 box is created as 0.5,
                    // 0.25, 0.5.
                    PxBoxGeometry geometry = PxBoxGeometry.createAt(frame, MemoryStack::nmalloc,
                            extentX * 0.5f, extentY * 0.5f, extentZ * 0.5f);
                    // The true argument makes the shape exclusive to one actor; it joins shapes
                    // before its pose is set so the catch block can release it if a later step
                    // fails.
                    PxShape shape = runtime.sdk().createShape(geometry, runtime.corpseSurface(), true, flags);
                    if (shape == null) {
                        throw new IllegalStateException("PhysX failed to create a terrain collision shape");
                    }
                    shapes.add(shape);
                    float centerX = (float) ((box.minX + box.maxX) * 0.5);
                    float centerY = (float) ((box.minY + box.maxY) * 0.5);
                    float centerZ = (float) ((box.minZ + box.maxZ) * 0.5);
                    // Box geometry is centred on its shape origin, so the local pose moves it to
                    // the box centre in cell-local units.
                    shape.setLocalPose(PxTransform.createAt(frame, MemoryStack::nmalloc,
                            PxVec3.createAt(frame, MemoryStack::nmalloc, centerX, centerY, centerZ), identity));
                    shape.setSimulationFilterData(filter);
                    actor.attachShape(shape);
                }
            }
            // If every box was skipped, the actor is released without being added and the cell is
            // recorded as empty.
            if (shapes.isEmpty()) {
                actor.release();
                return new Cell(null, List.of(), tick);
            }
            // inScene is set only after addActor returns, so cleanup removes the actor from the
            // scene only when it was added.
            scene.addActor(actor);
            inScene = true;
            return new Cell(actor, shapes, tick);
        } catch (Throwable throwable) {
            if (inScene && actor != null) {
                try {
                    scene.removeActor(actor);
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            for (PxShape shape : shapes) {
                try {
                    shape.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            if (actor != null) {
                try {
                    actor.release();
                } catch (Throwable cleanupFailure) {
                    throwable.addSuppressed(cleanupFailure);
                }
            }
            throw throwable;
        }
    }

    /**
     * Flat index with x fastest, then y, then z; with size 16, (1, 2, 3) maps to 1 + 32 + 768 =
     * 801.
     */
    private static int index(int x, int y, int z, int size) {
        return x + y * size + z * size * size;
    }

    @Override
    public void close() {
        for (Cell cell : cells.values()) {
            cell.close(scene);
        }
        cells.clear();
        dirty.clear();
    }

    private record CellKey(int x, int y, int z) {
    }

    private record FloatBox(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {
    }

    /**
     * Holds one cell's native objects; actor is null for a cell with no collision boxes.
     */
    private static final class Cell {
        private final PxRigidStatic actor;
        private final List<PxShape> shapes;
        /**
         * Refresh tick when the cell was last inside some corpse's window; starts as the tick it
         * was built on.
         */
        private long lastUsedTick;

        private Cell(PxRigidStatic actor, List<PxShape> shapes, long lastUsedTick) {
            this.actor = actor;
            this.shapes = shapes;
            this.lastUsedTick = lastUsedTick;
        }

        /**
         * The actor leaves the scene before its shapes and then the actor itself are released; an
         * empty cell has nothing to release.
         */
        private void close(PxScene scene) {
            if (actor == null) {
                return;
            }
            scene.removeActor(actor);
            for (PxShape shape : shapes) {
                shape.release();
            }
            actor.release();
        }
    }
}
