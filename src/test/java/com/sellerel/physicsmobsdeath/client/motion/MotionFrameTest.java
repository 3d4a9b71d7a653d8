/*
 * Tests the two static helpers of MotionFrame: blending position and rotation between two frames
 * by a clamped alpha, and moving a child frame so its anchor point meets a parent's anchor point.
 */
package com.sellerel.physicsmobsdeath.client.motion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class MotionFrameTest {
    @Test
    void interpolationClampsAlphaAndBlendsBetweenFrames() {
        MotionFrame previous = new MotionFrame(new Vector3f(0, 0, 0), new Quaternionf());
        MotionFrame current = new MotionFrame(new Vector3f(2, 0, 0), new Quaternionf().rotationY((float) Math.PI / 2));

        // Alpha 0.5 lands halfway between x 0 and x 2. Alpha 3 and alpha -1 are clamped to 1 and
        // 0, which gives back the end frames.
        assertEquals(new Vector3f(1, 0, 0), MotionFrame.interpolate(previous, current, 0.5f).position());
        assertEquals(new Vector3f(2, 0, 0), MotionFrame.interpolate(previous, current, 3f).position());
        assertEquals(new Vector3f(0, 0, 0), MotionFrame.interpolate(previous, current, -1f).position());
        // Halfway between no rotation and a quarter turn about Y the angle is pi/4, so rotation is
        // blended along with position.
        float halfTurn = MotionFrame.interpolate(previous, current, 0.5f).rotation().angle();
        assertEquals(Math.PI / 4, halfTurn, 1e-5);
    }

    @Test
    void aChildIsTranslatedSoItsAnchorMeetsTheParentAnchor() {
        MotionFrame parent = new MotionFrame(new Vector3f(0, 1, 0), new Quaternionf().rotationZ((float) Math.PI / 2));
        Quaternionf childRotation = new Quaternionf().rotationX(0.3f);
        MotionFrame child = new MotionFrame(new Vector3f(5, 5, 5), childRotation);

        MotionFrame aligned = MotionFrame.alignChildAnchor(parent, new Vector3f(1, 0, 0), child, new Vector3f(0, 0.5f, 0));

        // The parent anchor (1, 0, 0) turned a quarter about Z lies at (0, 2, 0).
        Vector3f childAnchor = aligned.rotation().transform(new Vector3f(0, 0.5f, 0)).add(aligned.position());
        assertTrue(childAnchor.distance(new Vector3f(0, 2, 0)) < 1e-5f, childAnchor.toString());
        // Only the position is changed; the child keeps its own rotation to within 1e-6.
        assertTrue(aligned.rotation().equals(childRotation, 1e-6f));
    }
}
