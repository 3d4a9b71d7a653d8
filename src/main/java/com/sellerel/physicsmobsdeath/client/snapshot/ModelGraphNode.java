/*
 * Path and parent of a scanned model part; parent is null for roots.
 */
package com.sellerel.physicsmobsdeath.client.snapshot;

import net.minecraft.client.model.geom.ModelPart;

public record ModelGraphNode(String path, ModelPart parent) {
}
