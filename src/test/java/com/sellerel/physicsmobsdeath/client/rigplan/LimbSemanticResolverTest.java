/*
 * Tests LimbSemanticResolver.classify, which reads a part's slash-separated path and returns its
 * role, side and key, and whether it is decorative or a dense limb.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LimbSemanticResolverTest {
    @Test
    void torsoNamesMustMatchTheWholeLeafAndTheFirstRoleWins() {
        assertEquals(SegmentRole.TORSO, LimbSemanticResolver.classify("root/body").kind());
        // A torso name has to be the whole last element, so body_overlay is a decoration. In
        // left_arm_sleeve the arm role comes before the sleeve decoration.
        assertEquals(SegmentRole.DECORATION, LimbSemanticResolver.classify("root/body_overlay").kind());
        SegmentIdentity sleeve = LimbSemanticResolver.classify("root/left_arm_sleeve");
        assertEquals(SegmentRole.ARM, sleeve.kind());
        assertEquals(LateralSide.LEFT, sleeve.side());
        assertEquals(SegmentRole.HEAD, LimbSemanticResolver.classify("root/head").kind());
        assertEquals(SegmentRole.UNKNOWN, LimbSemanticResolver.classify("root/cube").kind());
    }

    @Test
    void decorationsNameTheSegmentTheySitOn() {
        SegmentIdentity hat = LimbSemanticResolver.classify("root/head/hat");
        assertTrue(hat.decorative());
        // A decoration's key names the segment it sits on. It can come from the parent path
        // element, as with hat and armor, or from the garment itself: left_sleeve gives left_arm,
        // pants gives leg and jacket gives body.
        assertEquals("head", hat.key());
        SegmentIdentity armor = LimbSemanticResolver.classify("root/body/armor");
        assertTrue(armor.decorative());
        assertEquals("body", armor.key());
        assertEquals(SegmentRole.ARM, LimbSemanticResolver.classify("root/left_arm_armor").kind());
        assertEquals("left_arm", LimbSemanticResolver.classify("root/left_sleeve").key());
        assertEquals("leg", LimbSemanticResolver.classify("root/pants").key());
        assertEquals("body", LimbSemanticResolver.classify("feature_0/jacket").key());
    }

    @Test
    void sidesAndDenseLimbsComeFromNameMarkers() {
        // Matching ignores case and accepts a hyphen as a separator.
        SegmentIdentity leg = LimbSemanticResolver.classify("Root/Left-Leg");
        assertEquals(SegmentRole.LEG, leg.kind());
        assertEquals(LateralSide.LEFT, leg.side());
        assertFalse(leg.denseLimb());
        // A numbered leg or any path under spider counts as a dense limb, and a trailing _r gives
        // the right side.
        assertTrue(LimbSemanticResolver.classify("root/leg_3").denseLimb());
        assertTrue(LimbSemanticResolver.classify("spider/root/right_foot").denseLimb());
        assertEquals(LateralSide.RIGHT, LimbSemanticResolver.classify("root/wing_r").side());
    }
}
