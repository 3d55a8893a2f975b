/*
 * Feature whose value is the fire-time gap between the third and second wave, binned by the time
 * edges given at construction; getBins hands out a copy so callers cannot alter the stored edges.
 */
package fnh.target.point.feature;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;

public class DeltaTimeFeature implements Feature {

    final double[] times;

    public DeltaTimeFeature(double[] times) {
        this.times = times;
    }

    @Override
    public double evaluate(Targeting tracker, Wave wave1, Wave wave2, Wave wave3) {
        // wave1 and the tracker are not used; e.g. wave2 fired at 40 and wave3 at 52 give 12.
        return wave3.getFireTime() - wave2.getFireTime();
    }

    @Override
    public double[] getBins() {
        return times.clone();
    }

    @Override
    public String getName() {
        return "deltaTime";
    }

    @Override
    public boolean isDeltaTime() {
        return true;
    }

    @Override
    public String toString() {
        return "deltaTime";
    }
}
