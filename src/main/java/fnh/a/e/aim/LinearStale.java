/*
 * Predicts a wall-clamped straight-line path, starting from the segment-1 fire point when one was
 * observed and from the live reading otherwise.
 */
package fnh.a.e.aim;

/**
 * The {@code linearStale} rival: a wall-clamped straight line from the fire point observed
 * at segment 1, or from the current one if none was observed.
 */
public final class LinearStale extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        // simulateAll with max 1 always returns exactly one entry, so offset and the single kernel
        // agree.
        return samples(candidate)[0];
    }

    @Override double[] samples(final Candidate candidate) {
        return simulateAll(candidate, 0.0, 1);
    }

    @Override public String toString() {
        return "linearStale";
    }
}
