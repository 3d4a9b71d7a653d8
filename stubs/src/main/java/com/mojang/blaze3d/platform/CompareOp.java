// Stand-in for Minecraft's depth compare operations.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    /**
     * Only ALWAYS_PASS exists here; the game's CompareOp has the ordering tests too.
     */
    ALWAYS_PASS
}
