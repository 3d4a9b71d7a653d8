/*
 * Turns a cubic voxel occupancy mask into boxes in voxel coordinates. It scans in z, y, x order
 * and grows each box from the first voxel not yet covered. The input array is cloned, so the
 * caller's mask is left unchanged.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import java.util.ArrayList;
import java.util.List;

public final class SolidRegionCoalescer {
    private SolidRegionCoalescer() {
    }

    /** Greedily covers an occupancy mask with disjoint axis-aligned boxes. */
    public static List<IntBox> coalesce(boolean[] occupied, int size) {
        // The mask must hold exactly size cubed entries with x varying fastest, so size 4 needs
        // 64.
        if (occupied.length != size * size * size) {
            throw new IllegalArgumentException("Unexpected voxel array size");
        }
        boolean[] remaining = occupied.clone();
        List<IntBox> boxes = new ArrayList<>();
        for (int z = 0; z < size; z++) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    if (!remaining[index(x, y, z, size)]) {
                        continue;
                    }
                    // Grows first along x, then by whole rows along y, then by whole layers along
                    // z. The result is not necessarily the fewest boxes, though a full 2x2x2 mask
                    // yields the single box (0,0,0)-(2,2,2).
                    int maxX = x;
                    while (maxX + 1 < size && remaining[index(maxX + 1, y, z, size)]) {
                        maxX++;
                    }
                    int maxY = y;
                    growRows:
                    while (maxY + 1 < size) {
                        for (int checkX = x; checkX <= maxX; checkX++) {
                            if (!remaining[index(checkX, maxY + 1, z, size)]) {
                                break growRows;
                            }
                        }
                        maxY++;
                    }
                    int maxZ = z;
                    growLayers:
                    while (maxZ + 1 < size) {
                        for (int checkY = y; checkY <= maxY; checkY++) {
                            for (int checkX = x; checkX <= maxX; checkX++) {
                                if (!remaining[index(checkX, checkY, maxZ + 1, size)]) {
                                    break growLayers;
                                }
                            }
                        }
                        maxZ++;
                    }
                    // Clearing the covered voxels keeps later boxes from overlapping this one.
                    for (int clearZ = z; clearZ <= maxZ; clearZ++) {
                        for (int clearY = y; clearY <= maxY; clearY++) {
                            for (int clearX = x; clearX <= maxX; clearX++) {
                                remaining[index(clearX, clearY, clearZ, size)] = false;
                            }
                        }
                    }
                    // Max bounds are stored one past the last covered voxel.
                    boxes.add(new IntBox(x, y, z, maxX + 1, maxY + 1, maxZ + 1));
                }
            }
        }
        return boxes;
    }

    private static int index(int x, int y, int z, int size) {
        return x + y * size + z * size * size;
    }

    /**
     * Min bounds are inclusive and max bounds exclusive, so a box's extent on each axis is max
     * minus min.
     */
    public record IntBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }
}
