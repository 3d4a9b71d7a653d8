/*
 * Immutable result of planning a figure: segments, the links between them, and the anchor
 * segment's index into segments.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;

import java.util.List;

public record ArticulatedFigurePlan(
        EntityVisualSnapshot visualSnapshot,
        List<SegmentDefinition> segments,
        List<LinkDefinition> links,
        int anchorSegmentIndex
) {
    /**
     * Both lists are copied into immutable lists before validation; a plan needs at least one
     * segment and an anchor index from 0 to segments.size() - 1, while links may be empty.
     */
    public ArticulatedFigurePlan {
        segments = List.copyOf(segments);
        links = List.copyOf(links);
        if (segments.isEmpty()) {
            throw new IllegalArgumentException("An articulated figure needs at least one segment");
        }
        if (anchorSegmentIndex < 0 || anchorSegmentIndex >= segments.size()) {
            throw new IllegalArgumentException("Invalid anchor segment index");
        }
    }
}
