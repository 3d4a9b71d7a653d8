/*
 * Builds an identity map from each model part to a slash-separated path and its parent. scanModel
 * gathers the model root and every instance ModelPart field by reflection. It keeps as roots those
 * not found under another gathered part and walks each root through its children, naming nodes by
 * field name and then by child keys, so a child "left_leg" of "body" under the root reads
 * "root/body/left_leg". extendFromFeatureRoot runs the same walk for a part first met during
 * rendering and adds to an existing map.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import com.sellerel.physicsmobsdeath.PhysicsMobsDeathCore;
import com.sellerel.physicsmobsdeath.hooks.client.ModelPartGeometryView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Scans an entity model's {@link ModelPart} fields and their child hierarchy into path and parent metadata.
 */
public final class ModelGraphScanner {
    private ModelGraphScanner() {
    }

    public static IdentityHashMap<ModelPart, ModelGraphNode> scanModel(EntityModel<?> baseModel) {
        IdentityHashMap<ModelPart, String> reachableFields = new IdentityHashMap<>();
        // Put first so the model root keeps the name "root" even when a field also holds it, since
        // field names are only added with putIfAbsent.
        reachableFields.put(baseModel.root(), "root");
        collectFields(baseModel, reachableFields);

        Set<ModelPart> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        roots.addAll(reachableFields.keySet());
        Set<ModelPart> children = Collections.newSetFromMap(new IdentityHashMap<>());
        // Marks every part below any gathered part; a gathered part ends up here only if it sits
        // under another one.
        for (ModelPart field : roots) {
            collectDescendants(field, children, false);
        }
        List<ModelPart> rootParts = new ArrayList<>();
        for (ModelPart field : roots) {
            if (!children.contains(field)) {
                rootParts.add(field);
            }
        }
        // Only possible when every gathered part lies under another, as in a cycle; then all of
        // them are walked.
        if (rootParts.isEmpty()) {
            rootParts.addAll(roots);
        }

        IdentityHashMap<ModelPart, ModelGraphNode> metadata = new IdentityHashMap<>();
        // Roots come from an identity-keyed set, so their order is not fixed; a part reachable
        // from two roots keeps whichever path is walked first.
        for (ModelPart root : rootParts) {
            walk(root, null, reachableFields.getOrDefault(root, "root"), metadata, Collections.newSetFromMap(new IdentityHashMap<>()));
        }

        // Fallback entry for any field part the walk did not reach.
        for (Map.Entry<ModelPart, String> field : reachableFields.entrySet()) {
            metadata.putIfAbsent(field.getKey(), new ModelGraphNode(field.getValue(), null));
        }
        return metadata;
    }

    public static void extendFromFeatureRoot(ModelPart root, String path, IdentityHashMap<ModelPart, ModelGraphNode> metadata) {
        walk(root, null, path, metadata, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static void collectFields(Object model, IdentityHashMap<ModelPart, String> reachable) {
        Class<?> type = model.getClass();
        // Climbs from the runtime class toward EntityModel, so subclass fields are seen before
        // inherited ones and give their name to a shared part.
        while (type != null && EntityModel.class.isAssignableFrom(type)) {
            for (Field field : type.getDeclaredFields()) {
                if (!ModelPart.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                try {
                    // Fields that cannot be made accessible are skipped rather than failing the
                    // scan.
                    if (!field.trySetAccessible()) {
                        continue;
                    }
                    Object value = field.get(model);
                    if (value instanceof ModelPart modelPart) {
                        reachable.putIfAbsent(modelPart, field.getName());
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    PhysicsMobsDeathCore.LOGGER.debug("Unable to inspect model field {}.{}", type.getName(), field.getName(), exception);
                }
            }
            type = type.getSuperclass();
        }
    }

    /**
     * Parts already in the output are skipped, which ends recursion on shared or cyclic children.
     */
    private static void collectDescendants(ModelPart part, Set<ModelPart> output, boolean includeSelf) {
        if (includeSelf && !output.add(part)) {
            return;
        }
        for (ModelPart child : childPartsOf(part).values()) {
            if (output.add(child)) {
                collectDescendants(child, output, false);
            }
        }
    }

    private static void walk(
        ModelPart part,
        ModelPart parent,
        String path,
        IdentityHashMap<ModelPart, ModelGraphNode> metadata,
        Set<ModelPart> active
    ) {
        // The active set holds only the parts on the current recursion path, so cycles stop but a
        // part shared by two branches is walked again; putIfAbsent keeps its first path.
        if (!active.add(part)) {
            return;
        }
        metadata.putIfAbsent(part, new ModelGraphNode(path, parent));
        for (Map.Entry<String, ModelPart> child : childPartsOf(part).entrySet()) {
            walk(child.getValue(), part, path + "/" + child.getKey(), metadata, active);
        }
        active.remove(part);
    }

    /**
     * The LinkedHashMap copy keeps the child map's own iteration order, which fixes the order in
     * which children are walked.
     */
    private static Map<String, ModelPart> childPartsOf(ModelPart part) {
        return new LinkedHashMap<>(((ModelPartGeometryView) part).physicsMobsDeath$getChildren());
    }
}
