/*
 * Gives every bin weight 1, ignoring the candidate, the tolerant flag and all sample hooks, so it
 * acts as the flat rival.
 */
package fnh.a.e.aim;

import java.util.Arrays;

/** The {@code uniform} rival: a flat distribution over all bins. */
public final class Uniform extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        return 0.0; // unused: predict() is overridden below
    }

    @Override public Distribution predict(final Candidate candidate) {
        final double[] flat = new double[51];
        Arrays.fill(flat, 1.0);
        return Distribution.fromWeights(flat);
    }

    @Override public String toString() {
        return "uniform";
    }
}
