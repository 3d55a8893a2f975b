/*
 * When the shield.trace setting is exactly "true", counts for each Candidate how often each shield
 * decision step was reached and in what order, then logs one line per wave. traceSlot writes the
 * per-wave arrays, creating them lazily on the candidate, and traceWave reads them, so traceWave
 * shows steps only when traceSlot ran first.
 */
package fnh.a.e.aim;

import java.util.Locale;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import robocode.util.Utils;

/**
 * Optional trace of the steps the shield decision went through for each wave.
 */
public final class ShieldTracer {
    public static final boolean traceEnabled = ExperimentSwitches.getString("shield.trace",
            "false").equals("true");

    /**
     * A step's index here is the slot passed to traceSlot and also the position of its
     * one-character marker.
     */
    static final String[] stepNames = {"cantFire", "lowP", "shadowed", "heat", "line", "unsolved",
            "marked", "notCovered", "notFirst", "offered", "gCooling", "gValue", "gOther",
            "gChosen", "notAligned", "step", "stepMoving", "stepTurning", "stepNotNeeded"};
    public static final int stepCount = stepNames.length;

    // counts a step for the wave and appends its marker, one character per entry of stepNames,
    // up to 120 characters
    public static void traceSlot(Candidate candidate, int slot) {
        if (!traceEnabled) {
            return;
        }
        // Untraced waves keep null here, which traceWave checks.
        if (candidate.traceCounts == null) {
            candidate.traceCounts = new int[stepCount];
            candidate.traceSequence = new StringBuilder();
        }
        candidate.traceCounts[slot]++;
        // The sequence stops growing at 120 markers while counts keep rising, so counts can exceed
        // what the sequence shows.
        if (candidate.traceSequence.length() < 120) {
            candidate.traceSequence.append("xpshlumcfoCVGgnSVTQ".charAt(slot));
        }
    }

    // logs one line per wave: the chosen hypothesis, its error against the observed angle, and
    // the step counts with their sequence
    static void traceWave(Candidate candidate, String slotName) {
        if (!traceEnabled) {
            return;
        }
        StringBuilder line = new StringBuilder();
        line.append(String.format(Locale.ROOT,
                "ShieldTrace wave fire %d power %.2f sharpP %.2f ctx %d err %.2e %s fired %b",
                candidate.fireTime(), candidate.getPower(), candidate.chosenRate, candidate.chosenContext,
                Double.isNaN(candidate.observedAngle) || Double.isNaN(candidate.chosenAngle) ? Double.NaN
                        : Math.abs(Utils.normalRelativeAngle(candidate.observedAngle - candidate.chosenAngle)), slotName,
                candidate.interceptFired));
        // Steps never reached are left out, and a wave with no traceSlot call logs only the
        // header.
        if (candidate.traceCounts != null) {
            for (int s = 0; s < stepCount; s++) {
                if (candidate.traceCounts[s] > 0) {
                    line.append(' ').append(stepNames[s]).append('=').append(candidate.traceCounts[s]);
                }
            }
            line.append(" seq ").append(candidate.traceSequence);
        }
        if (Logger.enabled) {
            Logger.getInstance().debug(line.toString());
        }
    }
}
