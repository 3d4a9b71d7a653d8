/*
 * Four side labels, with CENTER and NONE as separate values.
 */
package com.sellerel.physicsmobsdeath.client.rigplan;

public enum LateralSide {
    LEFT,
    RIGHT,
    CENTER,
    NONE
}
