/*
 * Classification result: role, side, lookup key, decoration flag, dense-limb flag.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

public record SegmentIdentity(
    SegmentRole kind,
    LateralSide side,
    String key,
    boolean decorative,
    boolean denseLimb
) {
}
