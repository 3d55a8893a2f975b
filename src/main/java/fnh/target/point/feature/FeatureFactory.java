/*
 * Adapts a two-wave FeatureFunction into a Feature with a name and its own copy of the bin edges;
 * the two static factories fix, once at construction, whether the first two waves are swapped
 * before the call.
 */
package fnh.target.point.feature;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;

/**
 * Each instance wraps one FeatureFunction. Mirrored features pass the first two waves swapped, so
 * one function serves both sides. The third wave is ignored.
 */
public final class FeatureFactory implements Feature {

    private final String name;
    private final double[] bins;
    private final FeatureFunction function;
    /**
     * True for instances from enemyFeature, false for those from robotFeature.
     */
    private final boolean mirrored;

    private FeatureFactory(String name, double[] bins, FeatureFunction function, boolean mirrored) {
        this.name = name;
        // Copied so later changes to the caller's array do not shift these edges; getBins copies
        // again on the way out.
        this.bins = bins.clone();
        this.function = function;
        this.mirrored = mirrored;
    }

    public static FeatureFactory enemyFeature(String name, double[] bins, FeatureFunction function) {
        return new FeatureFactory(name, bins, function, true);
    }

    public static FeatureFactory robotFeature(String name, double[] bins, FeatureFunction function) {
        return new FeatureFactory(name, bins, function, false);
    }

    @Override
    public double evaluate(Targeting tracker, Wave wave1, Wave wave2, Wave wave3) {
        return mirrored ? function.of(tracker, wave2, wave1) : function.of(tracker, wave1, wave2);
    }

    @Override
    public double[] getBins() {
        return bins.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
