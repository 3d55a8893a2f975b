package recency.shadow;

import java.util.Arrays;

import robocode.util.Utils;

/**
 * A weighted set of angular intervals, each with its own scale, that can be
 * smoothed onto a density array and blended with a prior density.
 */
public final class WaveBinAccumulator {

    /**
     * The prior density counts as this much weight beside totalWeight in smooth.
     */
    private final double priorWeight;
    private double[] low = new double[64], high = new double[64], weight = new double[64], scale = new double[64];
    private int size;
    private double totalWeight;

    public WaveBinAccumulator(double priorFactor) {
        this.priorWeight = priorFactor;
    }

    /**
     * Adds one interval over an angular range, uniformly weighted across it.
     */
    public void add(double centerAngle, double extentHalfWidth, double scale, double addingWeight) {
        // All four arrays double together, so one size indexes them all.
        if (size == low.length) {
            low = Arrays.copyOf(low, size * 2);
            high = Arrays.copyOf(high, size * 2);
            weight = Arrays.copyOf(weight, size * 2);
            this.scale = Arrays.copyOf(this.scale, size * 2);
        }

        low[size] = centerAngle - extentHalfWidth;
        high[size] = centerAngle + extentHalfWidth;
        weight[size] = addingWeight;
        this.scale[size] = scale;
        size++;
        // Counts weight alone. The numerator in smooth uses weight × scale, so the scale is not
        // normalised away.
        totalWeight += addingWeight;
    }

    public int size() {
        return size;
    }

    /**
     * Smooths the intervals onto a grid spanning {@code [-spaceRange, spaceRange]}
     * around {@code anchorBearing}: a difference array over each interval's grid
     * span, one prefix-sum pass, then a blend with the prior density already in
     * {@code density}.
     */
    public void smooth(double[] density, double anchorBearing, double spaceRange) {
        int n = density.length;
        // Grid index 0 maps to -spaceRange and index n - 1 to +spaceRange. Example: n 101, angle 0
        // gives index 50.
        int divisor = 1 * n - 1;
        // One extra cell, so diff[i1 + 1] stays in range when i1 is n - 1.
        var diff = new double[n + 1];
        for (int i = 0; i < size; i++) {
            double wallAngle = Utils.normalRelativeAngle(
              (low[i] + high[i]) / 2 - anchorBearing);
            double thickness = (high[i] - low[i]) / 2;
            double xlo = Math.ceil(((wallAngle - thickness) / spaceRange + 1) * divisor / 2);
            double xhi = Math.floor(((wallAngle + thickness) / spaceRange + 1) * divisor / 2);
            int i0 = (int) Math.max(0, xlo);
            int i1 = (int) Math.min(divisor, xhi);
            // Skips intervals wholly off the grid or too narrow to cover a grid point.
            if (i0 > i1)
                continue;

            diff[i0] += weight[i] * scale[i];
            diff[i1 + 1] -= weight[i] * scale[i];
        }
        // Prefix sum, blended with the prior density.
        double acc = 0;
        for (int i = 0; i < divisor + 1; i++) {
            acc += diff[i];
            // With no intervals, acc and totalWeight stay 0, and a positive prior weight returns
            // the density unchanged.
            density[i] = (priorWeight * density[i] + acc) / (priorWeight + totalWeight);
        }
    }
}
