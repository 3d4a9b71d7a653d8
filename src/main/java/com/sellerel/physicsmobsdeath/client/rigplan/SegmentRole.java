/*
 * Body roles a classified model part can take, including decorative overlays.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

public enum SegmentRole {
    TORSO,
    HEAD,
    NECK,
    ARM,
    LEG,
    WING,
    TAIL,
    APPENDAGE,
    UNKNOWN,
    DECORATION
}
