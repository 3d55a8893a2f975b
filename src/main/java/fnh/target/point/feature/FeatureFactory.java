package fnh.target.point.feature;

import fnh.a.tracking.EnemyTracker;
import fnh.a.tracking.Wave;

/**
 * Each instance wraps one ValueFunction. Mirrored features pass the first two waves swapped, so
 * one function serves both sides. The third wave is ignored.
 */
public final class StandardFeature implements Feature {

    private final String name;
    private final double[] bins;
    private final ValueFunction function;
    private final boolean mirrored;

    private StandardFeature(String name, double[] bins, ValueFunction function, boolean mirrored) {
        this.name = name;
        this.bins = bins.clone();
        this.function = function;
        this.mirrored = mirrored;
    }

    public static StandardFeature createMirrored(String name, double[] bins, ValueFunction function) {
        return new StandardFeature(name, bins, function, true);
    }

    public static StandardFeature createDirect(String name, double[] bins, ValueFunction function) {
        return new StandardFeature(name, bins, function, false);
    }

    @Override
    public double evaluate(EnemyTracker tracker, Wave wave1, Wave wave2, Wave wave3) {
        return mirrored ? function.of(tracker, wave2, wave1) : function.of(tracker, wave1, wave2);
    }

    @Override
    public double[] getBins() {
        // Returns a copy so callers cannot change this feature's bins.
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
