/*
 * Predicts a straight-line path from the live reading that stops and clamps where it leaves the
 * battlefield, giving one kernel in tolerant mode.
 */
package fnh.a.e.aim;

/**
 * The {@code linearWalls} rival: a straight line from the current fire point, stopped and
 * clamped where it leaves the battlefield.
 */
public final class LinearWalls extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        return simulateAngle(candidate, 0.0, true);
    }

    @Override public String toString() {
        return "linearWalls";
    }
}
