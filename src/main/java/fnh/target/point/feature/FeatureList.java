/*
 * Defines the fixed feature set. getFeatures builds new Feature objects on every call, in a set
 * order: the delta-time feature, two robot timing features, fifteen enemy features through
 * createMirrored and six robot features through createDirect. Enemy and robot variants of the same
 * measure share one static bin array and one value function, so each measure is computed the same
 * way for either side. Every bin array lists its edges in ascending order.
 */
package fnh.target.point.feature;

import app.geometry.MathUtil;

public final class FeatureList {

    private static final double[] ACCELERATION_BINS = {-2.5, -1.75, -1, -1 / 4D, 1 / 2D};
    /**
     * Edges for the cosine returned by ADVANCE_FUNCTION, so they stay inside -1..1 and are
     * symmetric around 0.
     */
    private static final double[] ADVANCE_BINS = {-7 / 10D, -3 / 10D, 0, 3 / 10D, 7 / 10D};
    /**
     * SPEED_FUNCTION returns an absolute value, so no negative edges are needed.
     */
    private static final double[] SPEED_BINS = {1 / 2D, 2, 4, 6, 15 / 2D};
    /**
     * Edges for the ratio of heading offset to maxTurnRate; 0.5 means turning at half that rate.
     */
    private static final double[] TURN_BINS = {-1 / 2D, -1 / 10D, 1 / 10D, 1 / 2D};
    private static final double[] WALL_DISTANCE_BINS = {18, 36, 72, 108, 162};
    /**
     * Same lower edges as WALL_DISTANCE_BINS, but the upper two stretch to 144 and 288 for the
     * orbital measures.
     */
    private static final double[] ORBITAL_WALL_DISTANCE_BINS = {18, 36, 72, 144, 288};
    /**
     * Converted once at class load: 10 degrees becomes about 0.1745 rad and 80 about 1.396 rad.
     */
    private static final double[] CRASH_ANGLE_BINS = toRadians(10, 25, 45, 65, 80);

    /**
     * Cosine of the gap between wave1's firing heading and the angle angleBetween returns for the
     * two wave origins: 1 when they match, -1 when opposite, 0 when perpendicular.
     */
    private static final ValueFunction ADVANCE_FUNCTION = (tracker, wave1, wave2) -> {
        double angle = MathUtil.angleBetween(wave2.getOriginPosition(), wave1.getOriginPosition());
        return Math.cos(wave1.firingHeading() - angle);
    };
    private static final ValueFunction ACCELERATION_FUNCTION = (tracker, wave1, wave2) -> wave1.velocityDelta();
    private static final ValueFunction SPEED_FUNCTION = (tracker, wave1, wave2) -> Math.abs(wave1.getVelocity());
    /**
     * e.g. headingOffset 5 with maxTurnRate 10 yields 0.5, the top TURN_BINS edge.
     */
    private static final ValueFunction TURN_FUNCTION = (tracker, wave1, wave2) -> wave1.headingOffset() / wave1.maxTurnRate();
    private static final ValueFunction WALL_DISTANCE_FUNCTION = (tracker, wave1, wave2) -> wave1.directIntercept(tracker).getDistance();
    private static final ValueFunction REVERSE_WALL_DISTANCE_FUNCTION = (tracker, wave1, wave2) -> wave1.reverseIntercept(tracker).getDistance();

    /**
     * Writes each converted value into a new array, leaving the varargs array untouched.
     */
    private static double[] toRadians(double... degrees) {
        double[] result = new double[degrees.length];
        for (int i = 0; i < degrees.length; i++) {
            result[i] = Math.toRadians(degrees[i]);
        }
        return result;
    }

    public static Feature[] getFeatures() {
        // The orbital features pass wave2's origin to the clockwise and counterclockwise
        // intercepts, and enemyLastDirection uses a single edge at 0, which splits the values by
        // sign.
        return new Feature[]{
                createDeltaTimeFeature(),
                StandardFeature.createDirect("robotTimeSinceFire", new double[]{1.5, 3.5, 7.5}, (tracker, wave1, wave2) -> wave1.getFlightTime()),
                StandardFeature.createDirect("robotLastFirePower", new double[]{1, 2}, (tracker, wave1, wave2) -> wave1.getSpeed()),
                StandardFeature.createMirrored("enemyAcceleration", ACCELERATION_BINS, ACCELERATION_FUNCTION),
                StandardFeature.createMirrored("enemyAdvance", ADVANCE_BINS, ADVANCE_FUNCTION),
                StandardFeature.createMirrored("enemyDistance", new double[]{150, 250, 350, 450, 600}, (tracker, wave1, wave2) -> wave2.getOriginPosition().distance(wave1.getOriginPosition())),
                StandardFeature.createMirrored("enemyLastDirection", new double[]{0}, (tracker, wave1, wave2) -> wave1.getDirection()),
                StandardFeature.createMirrored("enemySpeed", SPEED_BINS, SPEED_FUNCTION),
                StandardFeature.createMirrored("enemyTurn", TURN_BINS, TURN_FUNCTION),
                StandardFeature.createMirrored("enemyWallDistance", WALL_DISTANCE_BINS, WALL_DISTANCE_FUNCTION),
                StandardFeature.createMirrored("enemyReverseWallDistance", WALL_DISTANCE_BINS, REVERSE_WALL_DISTANCE_FUNCTION),
                StandardFeature.createMirrored("enemyWallCrashAngle", CRASH_ANGLE_BINS, (tracker, wave1, wave2) -> wave1.directIntercept(tracker).getAngle()),
                StandardFeature.createMirrored("enemyReverseWallCrashAngle", CRASH_ANGLE_BINS, (tracker, wave1, wave2) -> wave1.reverseIntercept(tracker).getAngle()),
                StandardFeature.createMirrored("enemyOrbitalWallDistance", ORBITAL_WALL_DISTANCE_BINS, (tracker, wave1, wave2) -> wave1.interceptCounterclockwise(tracker, wave2.getOriginPosition()).getDistance()),
                StandardFeature.createMirrored("enemyReverseOrbitalWallDistance", ORBITAL_WALL_DISTANCE_BINS, (tracker, wave1, wave2) -> wave1.interceptClockwise(tracker, wave2.getOriginPosition()).getDistance()),
                StandardFeature.createMirrored("enemyOrbitalWallCrashAngle", CRASH_ANGLE_BINS, (tracker, wave1, wave2) -> wave1.interceptCounterclockwise(tracker, wave2.getOriginPosition()).getAngle()),
                StandardFeature.createMirrored("enemyReverseOrbitalWallCrashAngle", CRASH_ANGLE_BINS, (tracker, wave1, wave2) -> wave1.interceptClockwise(tracker, wave2.getOriginPosition()).getAngle()),
                StandardFeature.createMirrored("enemyTimeSinceLastDeceleration", new double[]{2, 5, 10, 20, 40}, (tracker, wave1, wave2) -> wave1.getBreakTime()),
                StandardFeature.createDirect("robotAcceleration", ACCELERATION_BINS, ACCELERATION_FUNCTION),
                StandardFeature.createDirect("robotAdvance", ADVANCE_BINS, ADVANCE_FUNCTION),
                StandardFeature.createDirect("robotSpeed", SPEED_BINS, SPEED_FUNCTION),
                StandardFeature.createDirect("robotTurn", TURN_BINS, TURN_FUNCTION),
                StandardFeature.createDirect("robotWallDistance", WALL_DISTANCE_BINS, WALL_DISTANCE_FUNCTION),
                StandardFeature.createDirect("robotReverseWallDistance", WALL_DISTANCE_BINS, REVERSE_WALL_DISTANCE_FUNCTION),
        };
    }

    private static Feature createDeltaTimeFeature() {
        // Ten edges from 2 to 70 whose gaps widen from 2 up to 20 as times grow.
        double[] times = {2, 4, 6, 9, 13, 18, 25, 35, 50, 70};
        return new DeltaTimeFeature(times);
    }
}
