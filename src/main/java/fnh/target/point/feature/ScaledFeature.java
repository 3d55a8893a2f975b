/*
 * Feature that keeps another feature's evaluation, name and delta-time flag but reports its own
 * bin edges. Feature.withBins creates it with the same feature as original and delegate; the bins
 * array is stored as passed, withBins having already copied it, and getBins returns a further
 * copy.
 */
package fnh.target.point.feature;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;

class ScaledFeature implements Feature {

    final Feature delegate;
    final double[] bins;
    final Feature original;

    ScaledFeature(Feature original, Feature delegate, double[] bins) {
        this.original = original;
        this.delegate = delegate;
        this.bins = bins;
    }

    @Override
    public boolean isDeltaTime() {
        return delegate.isDeltaTime();
    }

    @Override
    public double evaluate(Targeting tracker, Wave wave1, Wave wave2, Wave wave3) {
        return delegate.evaluate(tracker, wave1, wave2, wave3);
    }

    @Override
    public double[] getBins() {
        return bins.clone();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public String toString() {
        return delegate.getName();
    }
}
