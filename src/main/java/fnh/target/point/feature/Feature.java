/*
 * Contract for one input value: evaluate computes it from three waves, getBins gives its bin
 * edges.
 */
package fnh.target.point.feature;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;

public interface Feature {

    default boolean isDeltaTime() {
        return false;
    }

    double evaluate(Targeting tracker, Wave wave1, Wave wave2, Wave wave3);
    double[] getBins();
    String getName();

    default Feature withBins(double[] bins) {
        double[] copy = bins.clone();
        // Uses this feature as both original and delegate, so evaluation, name and delta-time flag
        // stay unchanged and only the bins differ.
        return new ScaledFeature(this, this, copy);
    }
}
