package aim.gun;

import fnh.a.aim.ShotIntegrator;
import fnh.aim.grid.OccupancyGrid;
import recency.shadow.WaveBinAccumulator;
import app.geometry.AngleMath;
import app.geometry.MathUtil;
import app.geometry.Point;

import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Scores a fan of bullet angles around the bearing to the enemy by the
 * expected hits along each angle, read from the model's grids at each flight
 * time, and picks the heaviest angle.
 */
public class AimSolver {
    /** A single aim straight from the origin at the target with full weight. */
    public AimSolution singleAim(Point origin, Point target) {
        return new AimSolution(origin,
            new double[]{MathUtil.bearing(origin, target)},
            new double[]{1.0}, new double[]{origin.distanceTo(target)}, 0);
    }

    /** Unit vector for a heading as {cos, sin}. */
    public static double[] unitVector(double heading) {
        return new double[]{ Math.cos(heading), Math.sin(heading) };
    }

    /**
     * @param grids model grids by flight count
     * @param countShift maps a flight count to the model's time coordinate
     * @param bins optional recency blend applied to the weights; null for none
     */
    public AimSolution solveAim(Point origin, Point enemyOrigin, double enemyHeading,
                                double bulletPower,
                                IntFunction<OccupancyGrid> grids,
                                IntUnaryOperator countShift,
                                double fieldWidth, double fieldHeight,
                                WaveBinAccumulator bins) {
        double bulletSpeed = Rules.getBulletSpeed(bulletPower);
        double gunToEnemy = origin.distanceTo(enemyOrigin);
        double bearing = MathUtil.bearing(origin, enemyOrigin);
        // reach: no farther than the farthest field corner, nor than the enemy
        // (at 8 px/turn) can run before the bullet catches it, plus margin
        double farBulletOffset = Math.min(
            Math.hypot(Math.max(origin.getX(), fieldWidth - origin.getX()),
                       Math.max(origin.getY(), fieldHeight - origin.getY())),
            gunToEnemy * bulletSpeed / (bulletSpeed - 8.0) + 36.0 + bulletSpeed);

        double halfSpan = AngleMath.asinOfRatio(bulletSpeed);
        // about one angle per 18 px of arc at full reach; an even step count
        // keeps the centre angle in the fan
        int angleSteps = Math.max(2,
            (int) Math.ceil(2.0 * halfSpan * farBulletOffset / 18.0));
        // For example, halfSpan 0.6 and a reach of 500 px give 33.3, so 34 steps. An even count
        // makes index steps / 2 the bearing itself.
        if (angleSteps % 2 == 1) angleSteps++;

        double headingX = Math.cos(enemyHeading);
        double headingY = Math.sin(enemyHeading);

        int maxTicks = (int) Math.ceil(farBulletOffset / bulletSpeed);
        // Index 0 stays unused. Each grid is fetched once, before the angle loop.
        OccupancyGrid[] windowGrids = new OccupancyGrid[maxTicks + 1];
        for (int t = 1; t <= maxTicks; t++) windowGrids[t] = grids.apply(t);

        double[] angles = new double[angleSteps + 1];
        double[] weights = new double[angleSteps + 1];
        double[] bulletOffsets = new double[angleSteps + 1];
        // The search starts at the centre and needs a strictly larger weight to move, so ties keep
        // the centre or the earlier angle.
        int bestIndex = angleSteps / 2;
        // receives the flight count reached along each angle
        final int[] flights = new int[1];
        for (int k = 0; k <= angleSteps; k++) {
            double a = Utils.normalRelativeAngle(bearing + halfSpan * (2.0 * k / angleSteps - 1.0));
            angles[k] = a;
            double weight = ShotIntegrator.integrate(origin, a, bulletSpeed, 1,
                maxTicks, t -> windowGrids[t], countShift, enemyOrigin,
                headingX, headingY, fieldWidth, fieldHeight, flights);
            int timedTicks = flights[0];
            weights[k] = weight;
            // Bullet travel is the reached flight count times the bullet speed.
            bulletOffsets[k] = timedTicks * bulletSpeed;
            // the centre's weight is only set at its own step, where it wins a tie
            if (weights[k] > weights[bestIndex]
                || k == angleSteps / 2 && weights[k] >= weights[bestIndex]) bestIndex = k;
        }
        // the blend changes the weights, so the peak is searched again
        if (bins != null) {
            bins.smooth(weights, bearing, halfSpan);
            bestIndex = angleSteps / 2;
            for (int k = 0; k <= angleSteps; k++) {
                if (weights[k] > weights[bestIndex]) bestIndex = k;
            }
        }

        return new AimSolution(origin, angles, weights, bulletOffsets, bestIndex);
    }
}
