package recency.shadow;

import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.aim.grid.OccupancyGrid;

/**
 * Builds recency-weighted angular profiles from the wave history: every
 * recorded wave that resolves to a given grid adds an angular interval around
 * its bearing from the anchor, weighted by the configuration's decay.
 */
public final class ProfileBuilder {

    /**
     * Builds an angular accumulator from one history window.
     *
     * @param waveHistory the history to scan
     * @param config the recency configuration whose half-life and prior strength are used
     * @param grid the grid whose waves are included
     * @param vectorSize the observation vector width
     * @param gridSelector the resolver mapping a wave's vector to its grid
     * @param anchor the point bearings and distances are measured from
     * @param initialGuess the point the recorded offsets are added to
     * @param basisCos the cosine of the offset basis rotation
     * @param basisSin the sine of the offset basis rotation
     * @param n0 the distance per tick used to estimate a wave's arrival age
     * @param waveOffset the wave age first read
     * @param velocityOffset the ticks added to the estimated arrival age
     * @param medianSegment the largest arrival age used
     * @return the accumulated density
     */
    public static WaveBinAccumulator buildProfile(
        WaveHistory waveHistory, int config, OccupancyGrid grid, int vectorSize, GridSelector gridSelector,
        Point anchor, Point initialGuess, double basisCos, double basisSin, double n0,
        int waveOffset, int velocityOffset, int medianSegment
    ) {
        // The prior weight is the configuration's prior strength, not the n0 parameter, which is a
        // distance per tick here.
        WaveBinAccumulator density = new WaveBinAccumulator(RecencyScorer.n0Of(config));
        // Config must be below RecencyScorer.configCount; configCount itself would index past
        // halfLives.
        int halfLifeIndex = config / RecencyScorer.n0Values.length;
        double[] scratch = new double[vectorSize];
        // Fixed before the scan, so ages cursor - j run 1 to historyCapacity, within the decay
        // table.
        long cursor = waveHistory.getCount();

        for (long j = waveHistory.getWindowStart(); j < cursor; j++) {
            if (!waveHistory.hasOffset(j, waveOffset))
                continue;

            waveHistory.readSamples(j, scratch);
            if (gridSelector.gridFor(scratch, waveOffset) != grid)
                continue;

            double weight = RecencyScorer.decayAt(halfLifeIndex, (int) (cursor - j));

            // The target position at the first age; re-read at the age estimated
            // from its distance, if that age differs and was recorded.
            int agedOffset = waveOffset;
            Point target = targetPoint(waveHistory, j, agedOffset, initialGuess, basisCos, basisSin);
            double distance = anchor.distanceTo(target);
            // Example: distance 300, n0 15, velocityOffset 2 gives 22, clamped to [1,
            // medianSegment]. hasOffset reads within the row only for ages up to 72.
            int md = Math.max(1, Math.min(medianSegment,
                (int) Math.round(anchor.distanceTo(target) / n0)
                    + velocityOffset));
            if (md != agedOffset && waveHistory.hasOffset(j, md)) {
                agedOffset = md;
                target = targetPoint(waveHistory, j, agedOffset, initialGuess, basisCos, basisSin);
                distance = anchor.distanceTo(target);
            }
            // Zero distance has no bearing and would divide by zero in the extent.
            if (distance < 1e-6)
                continue;

            double bearing = MathUtil.bearing(anchor, target);
            double angleExtent = rotatedExtent(bearing, basisCos, basisSin);

            // Half the angle the rotated extent covers at this distance.
            double primaryExtent = Math.atan(angleExtent / 2 / distance);

            // With an identity basis the ratio is 3.6 at every bearing, for example 36 / 10 along
            // an axis.
            density.add(bearing, primaryExtent, angleExtent(bearing) / angleExtent, weight);
        }

        return density;
    }

    /**
     * The target point at an aged wave: the recorded offsets rotated by the
     * basis and added to {@code initialGuess}.
     */
    private static Point targetPoint(
        WaveHistory history, long waveIndex, int offset, Point initialGuess, double basisCos, double basisSin
    ) {
        double wallLongitudinal = history.getPrimaryOffset(waveIndex, offset),
          wallLateral = history.getSecondaryOffset(waveIndex, offset);
        // Rotates the offsets by the basis: x takes cos and sin, y takes -sin and cos.
        return new Point(initialGuess.getX() + wallLongitudinal * basisCos + wallLateral * basisSin,
            initialGuess.getY() - wallLongitudinal * basisSin + wallLateral * basisCos);
    }

    /**
     * The extent of a 36-unit footprint along a bearing: the sum of the
     * absolute components of its unit vector, scaled.
     */
    static double angleExtent(double bearing) {
        var footprintAxis = MathUtil.unitVector(bearing);
        // Example: 36 along an axis, 36 × √2, about 50.9, on a diagonal.
        return 36 * (Math.abs(footprintAxis.getX()) + Math.abs(footprintAxis.getY()));
    }

    static double rotatedExtent(double bearing, double basisCos, double basisSin) {
        var footprintAxis = MathUtil.unitVector(bearing);

        // The bearing's unit vector rotated into the basis.
        double basisX = footprintAxis.getX() * basisCos - footprintAxis.getY() * basisSin,
            basisY = footprintAxis.getX() * basisSin + footprintAxis.getY() * basisCos;

        // Ranges from 10 to 10 × √2, about 14.1.
        return 10.0 * (Math.abs(basisX) + Math.abs(basisY));
    }

}
