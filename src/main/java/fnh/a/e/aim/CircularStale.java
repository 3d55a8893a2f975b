/*
 * Predicts a wall-clamped circular path with the wave's turn rate from the segment-1 fire point,
 * or from the live reading if none was observed (ported from the other version's CircularStaleAim).
 */
package fnh.a.e.aim;

/** The {@code circularStale} rival: circular prediction from the fire point observed at segment 1. */
public final class CircularStale extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        // This falls back to the current state when the stored one is unknown.
        return samples(candidate)[0];
    }

    @Override double[] samples(final Candidate candidate) {
        // Only stored index 1 is used.
        return simulateAll(candidate, candidate.turnRate, 1);
    }

    @Override public String toString() {
        return "circularStale";
    }
}
