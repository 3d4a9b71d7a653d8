/*
 * Tests SolidRegionCoalescer.coalesce, which turns a cubic occupancy mask into boxes with
 * inclusive minima and exclusive maxima. The assertions check that every occupied voxel lies in
 * exactly one box, that no empty voxel is covered and that the input mask is the same after the
 * call.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class SolidRegionCoalescerTest {
    /**
     * Follows the mask layout for an edge of 4: x varies fastest, then y in steps of 4, then z in
     * steps of 16.
     */
    private static int index(int x, int y, int z) {
        return x + y * 4 + z * 16;
    }

    @Test
    void aFullCellBecomesOneBox() {
        boolean[] full = new boolean[64];
        java.util.Arrays.fill(full, true);

        // Because maxima are exclusive, a full 4-cube is the single box from (0, 0, 0) to (4, 4,
        // 4).
        assertEquals(List.of(new SolidRegionCoalescer.IntBox(0, 0, 0, 4, 4, 4)), SolidRegionCoalescer.coalesce(full, 4));
    }

    @Test
    void boxesAreDisjointAndCoverExactlyTheOccupiedVoxels() {
        boolean[] mask = new boolean[64];
        // A floor layer, one pillar on it and a lone voxel in a corner.
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                mask[index(x, 0, z)] = true;
            }
        }
        mask[index(1, 1, 1)] = true;
        mask[index(1, 2, 1)] = true;
        mask[index(3, 3, 3)] = true;
        boolean[] original = mask.clone();

        int[] covered = new int[64];
        for (SolidRegionCoalescer.IntBox box : SolidRegionCoalescer.coalesce(mask, 4)) {
            for (int z = box.minZ(); z < box.maxZ(); z++) {
                for (int y = box.minY(); y < box.maxY(); y++) {
                    for (int x = box.minX(); x < box.maxX(); x++) {
                        // Counting instead of setting a flag lets the check below catch a voxel
                        // shared by two boxes as well as one that was missed.
                        covered[index(x, y, z)]++;
                    }
                }
            }
        }

        for (int cell = 0; cell < 64; cell++) {
            assertEquals(mask[cell] ? 1 : 0, covered[cell], "voxel " + cell);
        }
        assertArrayEquals(original, mask);
        // A mask of 10 entries cannot be a cube of edge 4, which needs 64, so the call is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> SolidRegionCoalescer.coalesce(new boolean[10], 4));
    }
}
