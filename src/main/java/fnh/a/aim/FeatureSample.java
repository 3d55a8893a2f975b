/*
 * Holds one observation: a Point, three parallel arrays of lower, current and upper values, and
 * the index that selects which entry getValue reads.
 */
package fnh.a.aim;

import app.geometry.Point;

public final class FeatureSample {
    public final Point feature;
    /**
     * The arrays are stored by reference and not copied, so later changes the caller makes to them
     * show through here.
     */
    public final double[] minValues;
    public final double[] values;
    public final double[] maxValues;
    public final int index;

    public FeatureSample(Point feature, double[] minValues, double[] values, double[] maxValues, int index) {
        this.feature = feature;
        this.minValues = minValues;
        this.values = values;
        this.maxValues = maxValues;
        this.index = index;
    }

    public double getValue() {
        // Throws ArrayIndexOutOfBoundsException when index falls outside values.
        return values[index];
    }
}
