package fnh.a.e.aim;

import java.util.Arrays;

/**
 * Per-opponent record of how far straight-line extrapolation from a past
 * observation misses the observed position, kept as RMS error for each lag
 * 1..20 ticks.
 */
public final class RmsTracker {
    private static final int maxLag = 20;

    // Sum of squared errors and sample count per lag; index 0 is unused.
    private final double[] errorSums = new double[maxLag + 1];
    private final long[] errorCounts = new long[maxLag + 1];

    // Ring of recent observations, indexed by tick modulo ringSize.
    private static final int ringSize = 32;
    private final long[] ticks = new long[ringSize];
    private final double[] xs = new double[ringSize];
    private final double[] ys = new double[ringSize];
    private final double[] headings = new double[ringSize];
    private final double[] speeds = new double[ringSize];

    private final double minX, spanX, minY, spanY;
    private long lastTick = Long.MIN_VALUE;

    /** Extrapolated positions are clamped to the field inset by wallMargin. */
    public RmsTracker(double fieldWidth, double fieldHeight, double wallMargin) {
        minX = wallMargin;
        // This is the upper clamp bound, fieldWidth minus wallMargin, not a width.
        spanX = fieldWidth - wallMargin;
        minY = wallMargin;
        spanY = fieldHeight - wallMargin;
        // Empty slots hold Long.MIN_VALUE, so they fail the tick match in record() and are
        // skipped.
        Arrays.fill(ticks, Long.MIN_VALUE);
    }

    /** Feeds one observation; a tick not after the last one wipes the ring. */
    public void record(long tick, double x, double y, double heading, double speed) {
        // A tick that goes backwards wipes only the ring. The error sums carry over.
        if (tick <= lastTick)
            Arrays.fill(ticks, Long.MIN_VALUE);
        lastTick = tick;
        for (int lag = 1; lag <= maxLag; lag++) {
            // The ring of 32 is longer than the 20 lags, so a slot is only trusted if it still
            // holds exactly tick - lag. Gaps in the ticks are skipped.
            int past = (int) Math.floorMod(tick - lag, (long) ringSize);
            if (ticks[past] != tick - lag)
                continue;
            // X uses sin and y uses cos, so heading 0 points along +y.
            double px = clamp(xs[past] + lag * speeds[past] * Math.sin(headings[past]), minX, spanX);
            double py = clamp(ys[past] + lag * speeds[past] * Math.cos(headings[past]), minY, spanY);
            double ex = x - px, ey = y - py;
            errorSums[lag] += ex * ex + ey * ey;
            errorCounts[lag]++;
        }
        int slot = (int) Math.floorMod(tick, (long) ringSize);
        ticks[slot] = tick;
        xs[slot] = x;
        ys[slot] = y;
        headings[slot] = heading;
        speeds[slot] = speed;
    }

    /**
     * RMS extrapolation error at a lag clamped to 1..20, smoothed by a prior of
     * four samples.
     */
    public double sigmaAt(int lag) {
        lag = Math.max(1, Math.min(maxLag, lag));
        double seed = 4.0 * lag; // px, per tick
        double priorWeight = 4.0;
        // The prior seeds 4 px per tick of lag. For example, at lag 5 with no samples the result
        // is 20. After four samples with zero error it is sqrt(4*400/8), about 14.1.
        return Math.sqrt((priorWeight * seed * seed + errorSums[lag]) / (priorWeight + errorCounts[lag]));
    }

    private static double clamp(double value, double low, double high) {
        return Math.max(low, Math.min(high, value));
    }
}
