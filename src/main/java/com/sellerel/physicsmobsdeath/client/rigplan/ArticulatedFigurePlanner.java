/*
 * Turns a captured model snapshot into a plan of rigid segments joined by links. Every part with
 * positive volume is tagged with a role; the qualifying ones, ordered by role and size and capped
 * by maximumSegmentsPerCorpse, become segments, and every other part is attached as appearance to
 * a name-matching or nearby segment. Segments are then reordered so their list position is their
 * index, an anchor is chosen, and each other segment gets a parent from the part hierarchy or from
 * role rules. Any parent chain that cannot reach the anchor is rewired straight to it, so each
 * non-anchor segment has exactly one link.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.sellerel.physicsmobsdeath.client.snapshot.EntityVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.snapshot.PartVisualSnapshot;
import com.sellerel.physicsmobsdeath.client.tuning.MotionTuning;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ArticulatedFigurePlanner {
    /**
     * Parts below this volume never become segments, whatever their role.
     */
    private static final float MINIMUM_PHYSICAL_VOLUME = 1.0e-5f;
    /**
     * Stricter floor for UNKNOWN parts: an otherwise eligible part of volume 0.0002 passes as an
     * ARM but is rejected as UNKNOWN.
     */
    private static final float MINIMUM_UNKNOWN_VOLUME = 0.0005f;
    /**
     * Half thickness given to flat or tiny point sets, so each axis then spans at least twice
     * this, 0.02.
     */
    private static final float THIN_SHAPE_HALF_EXTENT = 0.01f;

    private final MotionTuning config;

    public ArticulatedFigurePlanner(MotionTuning config) {
        this.config = config;
    }

    /**
     * Throws when no part has positive volume; otherwise yields at least one segment, even when no
     * part qualifies or the cap is zero, because the largest candidate is then used alone.
     */
    public ArticulatedFigurePlan derivePlan(EntityVisualSnapshot model) {
        List<Candidate> candidates = model.parts().stream()
                .map(part -> new Candidate(part, LimbSemanticResolver.classify(part.path())))
                .filter(candidate -> candidate.part.volume() > 0f)
                .toList();
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("Captured model has no visible cuboids");
        }

        // Sorting before limit means the cap cuts UNKNOWN parts, and the smallest parts within a
        // role, before anything ranked higher.
        List<Candidate> physical = candidates.stream()
                .filter(this::qualifiesForSimulation)
                .sorted(segmentPriority())
                .limit(config.maximumSegmentsPerCorpse)
                .toList();
        if (physical.isEmpty()) {
            physical = List.of(candidates.stream()
                    .max(Comparator.comparingDouble((Candidate candidate) -> candidate.part.volume()))
                    .orElseThrow());
        }

        List<Draft> drafts = new ArrayList<>(physical.size());
        // Keyed by each part's source object by identity, so selectLinkParent can map a part's
        // parent() value back to the segment built from it.
        IdentityHashMap<Object, Draft> draftByPart = new IdentityHashMap<>();
        Set<PartVisualSnapshot> physicalParts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Candidate candidate : physical) {
            Draft draft = draftSegment(candidate);
            drafts.add(draft);
            draftByPart.put(candidate.part.source(), draft);
            physicalParts.add(candidate.part);
        }

        // Every candidate that is not simulated, whether filtered out or cut by the cap, still
        // renders by riding on a host segment.
        for (Candidate candidate : candidates) {
            if (physicalParts.contains(candidate.part)) {
                continue;
            }
            Draft target = selectAppearanceHost(candidate, drafts);
            target.addSegmentAppearance(candidate.part);
        }

        // Stable sort by role weight, then larger volume first; each draft's index becomes its
        // list position, which links and the plan refer to.
        drafts.sort(Comparator.comparingInt((Draft draft) -> roleWeight(draft.tag.kind()))
                .thenComparing(draft -> -draft.sourceVolume));
        for (int index = 0; index < drafts.size(); index++) {
            drafts.get(index).index = index;
        }

        Draft root = selectAnchorSegment(drafts);
        // Parents are planned for every non-anchor draft before any check, since a bad choice only
        // shows when the whole chain is followed.
        IdentityHashMap<Draft, Draft> plannedParents = new IdentityHashMap<>();
        for (Draft child : drafts) {
            if (child == root) {
                continue;
            }
            plannedParents.put(child, selectLinkParent(child, root, drafts, draftByPart));
        }
        // Repairs run in list order and update the map in place, so later checks see earlier
        // repairs: if tails A and B of equal volume pick each other, A fails and is sent to the
        // anchor, then B reaches it through A.
        for (Draft child : drafts) {
            if (child == root) {
                continue;
            }
            if (!reachesRoot(child, root, plannedParents)) {
                plannedParents.put(child, root);
            }
        }

        List<LinkDefinition> links = new ArrayList<>(Math.max(0, drafts.size() - 1));
        for (Draft child : drafts) {
            if (child == root) {
                continue;
            }
            Draft parent = plannedParents.get(child);
            // Each joint sits at the child's pivot in world space.
            links.add(new LinkDefinition(parent.index, child.index, child.pivotWorld));
        }

        List<SegmentDefinition> segments = drafts.stream()
                .map(Draft::finalizeDefinition)
                .toList();
        if (config.debugLogging) {
            PhysicsMobsDeathCore.LOGGER.info("Planned {} as {} segments and {} links",
                    model.sourceEntity().getType(), segments.size(), links.size());
        }
        return new ArticulatedFigurePlan(model, segments, links, root.index);
    }

    /**
     * A part is simulated only if its snapshot allows it, its tag is not decorative, its volume
     * reaches MINIMUM_PHYSICAL_VOLUME, and, for the UNKNOWN role, MINIMUM_UNKNOWN_VOLUME.
     */
    private boolean qualifiesForSimulation(Candidate candidate) {
        if (!candidate.part.physicalCandidate() || candidate.tag.decorative()) {
            return false;
        }
        if (candidate.part.volume() < MINIMUM_PHYSICAL_VOLUME) {
            return false;
        }
        return candidate.tag.kind() != SegmentRole.UNKNOWN
                || candidate.part.volume() >= MINIMUM_UNKNOWN_VOLUME;
    }

    /**
     * Orders by role weight, then larger volume, then path, so equal parts rank the same way on
     * every run.
     */
    private static Comparator<Candidate> segmentPriority() {
        return Comparator.comparingInt((Candidate candidate) -> roleWeight(candidate.tag.kind()))
                .thenComparing(candidate -> -candidate.part.volume())
                .thenComparing(candidate -> candidate.part.path());
    }

    /**
     * Lower weight ranks first in both the segment cap and the final segment order; TORSO comes
     * first and DECORATION last.
     */
    private static int roleWeight(SegmentRole role) {
        return switch (role) {
            case TORSO -> 0;
            case HEAD, NECK -> 1;
            case ARM, LEG -> 2;
            case WING, TAIL, APPENDAGE -> 3;
            case UNKNOWN -> 4;
            case DECORATION -> 5;
        };
    }

    /**
     * The segment frame is centred on the mean of the part's world vertices and turned by its
     * world matrix's rotation with scale removed; the vertices are stored in that frame as the
     * collision points.
     */
    private static Draft draftSegment(Candidate candidate) {
        PartVisualSnapshot part = candidate.part;
        Vector3f center = centroid(part.worldVertices());
        Quaternionf rotation = part.worldMatrix().getNormalizedRotation(new Quaternionf()).normalize();
        Matrix4f bodyWorld = new Matrix4f().translation(center).rotate(rotation);
        Matrix4f worldToBody = new Matrix4f(bodyWorld).invert();

        List<Vector3f> localVertices = new ArrayList<>(part.worldVertices().size() + 6);
        for (Vector3f worldVertex : part.worldVertices()) {
            localVertices.add(worldToBody.transformPosition(new Vector3f(worldVertex)));
        }
        thickenFlatHull(localVertices);

        Draft draft = new Draft(part, candidate.tag, center, rotation, localVertices);
        draft.addSegmentAppearance(part);
        return draft;
    }

    /**
     * Adds six points at plus and minus THIN_SHAPE_HALF_EXTENT on each axis around the frame
     * origin, the points' centroid, when there are fewer than four points or any axis spans under
     * 0.02; a quad flat in y thus gains points at y = 0.01 and y = -0.01.
     */
    private static void thickenFlatHull(List<Vector3f> vertices) {
        Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
        Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
        for (Vector3f vertex : vertices) {
            min.min(vertex);
            max.max(vertex);
        }
        Vector3f extent = max.sub(min, new Vector3f());
        if (!(vertices.size() < 4
                || extent.x < THIN_SHAPE_HALF_EXTENT * 2f
                || extent.y < THIN_SHAPE_HALF_EXTENT * 2f
                || extent.z < THIN_SHAPE_HALF_EXTENT * 2f)) {
            return;
        }
        vertices.add(new Vector3f(THIN_SHAPE_HALF_EXTENT, 0f, 0f));
        vertices.add(new Vector3f(-THIN_SHAPE_HALF_EXTENT, 0f, 0f));
        vertices.add(new Vector3f(0f, THIN_SHAPE_HALF_EXTENT, 0f));
        vertices.add(new Vector3f(0f, -THIN_SHAPE_HALF_EXTENT, 0f));
        vertices.add(new Vector3f(0f, 0f, THIN_SHAPE_HALF_EXTENT));
        vertices.add(new Vector3f(0f, 0f, -THIN_SHAPE_HALF_EXTENT));
    }

    private static Vector3f centroid(List<Vector3f> vertices) {
        Vector3f result = new Vector3f();
        for (Vector3f vertex : vertices) {
            result.add(vertex);
        }
        // An empty list divides by 1 and yields the zero vector instead of NaN.
        return result.div(Math.max(1, vertices.size()));
    }

    /**
     * The largest TORSO draft, or the largest draft of any role when none is a torso; drafts is
     * never empty here.
     */
    private static Draft selectAnchorSegment(List<Draft> drafts) {
        return drafts.stream()
                .filter(draft -> draft.tag.kind() == SegmentRole.TORSO)
                .max(Comparator.comparingDouble(draft -> draft.sourceVolume))
                .orElseGet(() -> drafts.stream()
                        .max(Comparator.comparingDouble(draft -> draft.sourceVolume))
                        .orElseThrow());
    }

    /**
     * First tries drafts whose path contains the visual's tag key, or whose tag key the visual's
     * key contains, taking the nearest by squared distance from the visual's pivot to the draft
     * centre; with no name match, the nearest draft overall wins.
     */
    private static Draft selectAppearanceHost(Candidate visual, List<Draft> drafts) {
        String key = visual.tag.key().toLowerCase(Locale.ROOT);
        Draft nameMatch = drafts.stream()
                .filter(draft -> draft.id.toLowerCase(Locale.ROOT).contains(key)
                        || key.contains(draft.tag.key().toLowerCase(Locale.ROOT)))
                .min(Comparator.comparingDouble(draft ->
                        squaredSeparation(visual.part.pivotWorld(), draft.position)))
                .orElse(null);
        if (nameMatch != null) {
            return nameMatch;
        }
        return drafts.stream()
                .min(Comparator.comparingDouble(draft ->
                        squaredSeparation(visual.part.pivotWorld(), draft.position)))
                .orElseThrow();
    }

    /**
     * The hierarchy parent wins whenever it was also made a segment. Otherwise HEAD goes to the
     * first NECK in sorted order, NECK, limbs, wings and appendages go to the anchor, TAIL goes to
     * the nearest other tail at least as large, and any other role goes to the nearest other draft
     * at least as large, each falling back to the anchor. Requiring equal or larger volume points
     * most chains toward bigger parts, but equal volumes can still form cycles, which derivePlan
     * repairs.
     */
    private static Draft selectLinkParent(
            Draft child,
            Draft root,
            List<Draft> drafts,
            IdentityHashMap<Object, Draft> draftByPart
    ) {
        Draft hierarchy = draftByPart.get(child.source.parent());
        if (hierarchy != null && hierarchy != child) {
            return hierarchy;
        }
        SegmentRole role = child.tag.kind();
        if (role == SegmentRole.HEAD) {
            Draft neck = firstWithRole(drafts, SegmentRole.NECK, child);
            return neck != null ? neck : root;
        }
        if (role == SegmentRole.NECK
                || role == SegmentRole.ARM
                || role == SegmentRole.LEG
                || role == SegmentRole.WING
                || role == SegmentRole.APPENDAGE) {
            return root;
        }
        if (role == SegmentRole.TAIL) {
            Draft nearestTail = drafts.stream()
                    .filter(candidate -> candidate != child
                            && candidate.tag.kind() == SegmentRole.TAIL
                            && candidate.sourceVolume >= child.sourceVolume)
                    .min(Comparator.comparingDouble(candidate ->
                            squaredSeparation(child.pivotWorld, candidate.position)))
                    .orElse(null);
            return nearestTail != null ? nearestTail : root;
        }
        return drafts.stream()
                .filter(candidate -> candidate != child && candidate.sourceVolume >= child.sourceVolume)
                .min(Comparator.comparingDouble(candidate ->
                        squaredSeparation(child.pivotWorld, candidate.position)))
                .orElse(root);
    }

    private static Draft firstWithRole(List<Draft> drafts, SegmentRole role, Draft excluded) {
        for (Draft draft : drafts) {
            if (draft != excluded && draft.tag.kind() == role) {
                return draft;
            }
        }
        return null;
    }

    /**
     * Follows planned parents from child; false on a missing parent or on revisiting a draft,
     * meaning a cycle that never hits root.
     */
    private static boolean reachesRoot(
            Draft child,
            Draft root,
            IdentityHashMap<Draft, Draft> plannedParents
    ) {
        Set<Draft> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Draft cursor = child;
        while (cursor != root) {
            if (cursor == null || !visited.add(cursor)) {
                return false;
            }
            cursor = plannedParents.get(cursor);
        }
        return true;
    }

    private static double squaredSeparation(Vector3f first, Vector3f second) {
        return first.distanceSquared(second);
    }

    /**
     * Mutable working form of one segment; index is only meaningful after derivePlan's final sort.
     */
    private static final class Draft {
        private int index;
        private final PartVisualSnapshot source;
        private final String id;
        private final SegmentIdentity tag;
        private final Vector3f position;
        private final Quaternionf rotation;
        private final Vector3f pivotWorld;
        private final List<Vector3f> collisionVertices;
        /**
         * Render pieces for this segment, starting with its own part and then any parts it hosts.
         */
        private final List<SegmentAppearance> renderPieces = new ArrayList<>();
        private final float sourceVolume;

        private Draft(
                PartVisualSnapshot source,
                SegmentIdentity tag,
                Vector3f position,
                Quaternionf rotation,
                List<Vector3f> collisionVertices
        ) {
            this.source = source;
            this.id = source.path();
            this.tag = tag;
            this.position = new Vector3f(position);
            this.rotation = new Quaternionf(rotation);
            this.pivotWorld = source.pivotWorld();
            this.collisionVertices = collisionVertices;
            this.sourceVolume = source.volume();
        }

        private void addSegmentAppearance(PartVisualSnapshot part) {
            Matrix4f bodyWorld = new Matrix4f().translation(position).rotate(rotation);
            // local = inverse(body frame) x part world matrix, so the body frame times local gives
            // back the part's captured placement and the piece follows the segment as it moves.
            Matrix4f local = bodyWorld.invert().mul(part.worldMatrix());
            renderPieces.add(new SegmentAppearance(
                    part.path(),
                    part.cuboids(),
                    part.renderLayer(),
                    part.color(),
                    local
            ));
        }

        /**
         * Copies the current index into the definition, so it must run after indices are assigned.
         */
        private SegmentDefinition finalizeDefinition() {
            return new SegmentDefinition(
                    index,
                    id,
                    tag,
                    source.source(),
                    position,
                    rotation,
                    pivotWorld,
                    collisionVertices,
                    renderPieces,
                    sourceVolume
            );
        }
    }

    /**
     * A part paired with the tag LimbSemanticResolver gave for its path.
     */
    private record Candidate(PartVisualSnapshot part, SegmentIdentity tag) {
    }
}
