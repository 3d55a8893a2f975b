/*
 * Predicts a straight-line path from the live reading, ignoring walls (ported from the other
 * version's LinearAim).
 */
package fnh.a.e.aim;

/** The {@code linear} rival: a straight line from the current fire point, walls ignored. */
public final class Linear extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        // No turn, and walls are ignored.
        return simulatedAngle(candidate, 0.0);
    }

    @Override public String toString() {
        return "linear";
    }
}
