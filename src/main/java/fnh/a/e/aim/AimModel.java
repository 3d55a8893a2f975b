/*
 * The aim models SharpAimer replays against each enemy wave. predictAim switches on the ordinal,
 * so the declaration order is fixed.
 */
package fnh.a.e.aim;

public enum AimModel {
    HEAD_ON,
    LINEAR,
    DIRECT_LINEAR,
    CIRCULAR,
    PERFECT,
    OFFSET,
    NO_ADJUST,
    NANO_CIRCULAR,
    NON_ITER_LINEAR;

    static AimModel[] all() {
        return values();
    }
}
