/*
 * Turns a slash-separated model part path into a SegmentIdentity by testing its last segment
 * against fixed word lists in a set priority order: exact torso names, then head, neck, arm, leg,
 * wing, tail and appendage words, and finally decoration words, with UNKNOWN as the fallback. Side
 * is read from the same leaf, but torso, head, neck and tail are forced to CENTER. Only
 * decorations get the decorative flag and a key naming the body region they dress.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

import java.util.Locale;
import java.util.Set;

/**
 * Resolves model-graph paths into segment identities by matching name tokens of the leaf part.
 */
public final class LimbSemanticResolver {
    /**
     * Matched as substrings, so any leaf containing one of these, such as "left_sleeve", counts;
     * set order does not matter because only a yes or no is returned.
     */
    private static final Set<String> DECORATION_TOKENS = Set.of(
        "hat", "jacket", "sleeve", "pants", "overlay", "outer", "clothes", "armor", "helmet",
        "nose", "ear", "horn", "mane", "bristle", "fin", "spike", "shell", "saddle", "item", "held"
    );

    private LimbSemanticResolver() {
    }

    /**
     * The order of the checks settles overlaps: "head_hat" contains "head" and becomes HEAD before
     * the decoration test, and "left_arm_sleeve" becomes ARM. Trace for "root/Left-Sleeve": it is
     * normalized to "root/left_sleeve", the leaf is "left_sleeve" and the side is LEFT, and no
     * earlier word matches, so it is DECORATION with key "left_arm".
     */
    public static SegmentIdentity classify(String modelPath) {
        String normalized = modelPath.toLowerCase(Locale.ROOT).replace('-', '_');
        // With no slash, lastIndexOf gives -1 and the whole string is the leaf.
        String leaf = normalized.substring(normalized.lastIndexOf('/') + 1);
        LateralSide side = resolveLateralSide(leaf);

        // Exact matches only: "upper_body" misses here and, matching no later word, ends as
        // UNKNOWN.
        if (matches(leaf, "body", "torso", "chest_body", "ribcage", "root_body")) {
            return new SegmentIdentity(SegmentRole.TORSO, LateralSide.CENTER, leaf, false, false);
        }
        if (leaf.contains("head") || leaf.equals("skull")) {
            return new SegmentIdentity(SegmentRole.HEAD, LateralSide.CENTER, leaf, false, false);
        }
        if (leaf.contains("neck")) {
            return new SegmentIdentity(SegmentRole.NECK, LateralSide.CENTER, leaf, false, false);
        }
        // "armor" is taken out first, so an armour overlay is not read as an arm.
        if (leaf.replace("armor", "").contains("arm") || leaf.contains("hand")) {
            return new SegmentIdentity(SegmentRole.ARM, side, leaf, false, false);
        }
        if (leaf.contains("leg") || leaf.contains("foot") || leaf.contains("hoof")) {
            // Numbered legs such as "leg3" or "leg_3", or any leg whose full path mentions spider,
            // are flagged as dense limbs; wings and appendages below always are.
            boolean denseLimb = leaf.matches(".*(leg[0-9]+|leg_[0-9]+).*") || normalized.contains("spider");
            return new SegmentIdentity(SegmentRole.LEG, side, leaf, false, denseLimb);
        }
        if (leaf.contains("wing")) {
            return new SegmentIdentity(SegmentRole.WING, side, leaf, false, true);
        }
        if (leaf.contains("tail")) {
            return new SegmentIdentity(SegmentRole.TAIL, LateralSide.CENTER, leaf, false, false);
        }
        if (leaf.contains("tentacle") || leaf.contains("appendage") || leaf.contains("stinger")) {
            return new SegmentIdentity(SegmentRole.APPENDAGE, side, leaf, false, true);
        }
        if (containsAny(leaf, DECORATION_TOKENS)) {
            return new SegmentIdentity(SegmentRole.DECORATION, side, appearanceHostKey(leaf), true, false);
        }
        return new SegmentIdentity(SegmentRole.UNKNOWN, side, leaf, false, false);
    }

    private static boolean matches(String value, String... candidates) {
        for (String candidate : candidates) {
            if (value.equals(candidate)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsAny(String value, Set<String> tokens) {
        for (String token : tokens) {
            if (value.contains(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Left wins when a leaf carries both markers; the prefix and suffix forms catch short names
     * like "l_leg" or "arm_r". NONE, not CENTER, means no marker was found.
     */
    private static LateralSide resolveLateralSide(String leaf) {
        if (leaf.contains("left") || leaf.startsWith("l_") || leaf.endsWith("_l")) {
            return LateralSide.LEFT;
        }
        if (leaf.contains("right") || leaf.startsWith("r_") || leaf.endsWith("_r")) {
            return LateralSide.RIGHT;
        }
        return LateralSide.NONE;
    }

    /**
     * Maps a decoration leaf to the body region it covers; a sleeve or pants without a left or
     * right word gets the generic "arm" or "leg", and anything unmatched falls back to "body".
     */
    private static String appearanceHostKey(String leaf) {
        if (leaf.contains("hat") || leaf.contains("helmet") || leaf.contains("nose") || leaf.contains("ear") || leaf.contains("horn")) {
            return "head";
        }
        if (leaf.contains("sleeve")) {
            return leaf.contains("left") ? "left_arm" : leaf.contains("right") ? "right_arm" : "arm";
        }
        if (leaf.contains("pants")) {
            return leaf.contains("left") ? "left_leg" : leaf.contains("right") ? "right_leg" : "leg";
        }
        return "body";
    }
}
