/*
 * Defines the ordered list of binned features; each pairs a name with ascending bin edges and a
 * function of (dir, r, e) that produces the measured value. getFeatures rebuilds the array on
 * every call. The base list has 24 entries, starting with a DeltaTimeFeature, and when the
 * gun.hiddenDim setting is on, two extra robot features are appended at indices 24 and 25. Several
 * functions and edge arrays are reused under both enemyFeature and robotFeature.
 */
package fnh.aim.state.catalog;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.target.point.feature.DeltaTimeFeature;
import fnh.target.point.feature.Feature;
import fnh.target.point.feature.FeatureFactory;
import fnh.target.point.feature.FeatureFunction;
import app.geometry.MathUtil;

import java.util.Arrays;

public final class FeatureCatalog {
    /**
     * Read once when the class initializes and false by default; changing the setting afterwards
     * has no effect on getFeatures.
     */
    public static final boolean hiddenDimEnabled = ExperimentSwitches.getBoolean("gun.hiddenDim", false);

    /**
     * The edge arrays are ascending and shared by several features, so editing one changes every
     * feature that uses it.
     */
    private static final double[] accelerationBins = {-2.5, -1.75, -1.0, -0.25, 0.5};
    private static final double[] advanceBins = {-0.7, -0.3, 0.0, 0.3, 0.7};
    private static final double[] speedBins = {0.5, 2.0, 4.0, 6.0, 7.5};
    private static final double[] turnBins = {-0.5, -0.1, 0.1, 0.5};
    private static final double[] wallDistanceBins = {18.0, 36.0, 72.0, 108.0, 162.0};
    private static final double[] orbitalWallDistanceBins = {18.0, 36.0, 72.0, 144.0, 288.0};
    /**
     * The edges are written in degrees and converted once, so the stored values are radians; 10
     * degrees becomes about 0.1745.
     */
    private static final double[] wallCrashAngleBins = toRadians(10, 25, 45, 65, 80);

    /**
     * Cosine of r's heading minus the bearing from e's position to r's position: 1 when r heads
     * along that bearing, -1 when it heads the opposite way, and 0 when it heads perpendicular to
     * it.
     */
    private static final FeatureFunction advanceFn = (dir, r, e) -> {
        double angle = MathUtil.bearing(e.getOrigin(), r.getOrigin());
        return Math.cos(r.getAbsoluteBearing() - angle);
    };

    private static final FeatureFunction accelerationFn = (dir, r, e) -> r.velocityDelta();
    private static final FeatureFunction speedFn = (dir, r, e) -> Math.abs(r.getVelocity());
    /**
     * Dividing by the maximum turn rate means the turnBins edges apply to a ratio, so ±0.1 is a
     * tenth of the maximum in either direction.
     */
    private static final FeatureFunction turnFn = (dir, r, e) -> r.getOffset() / r.maxTurnRate();
    private static final FeatureFunction wallDistanceFn = (dir, r, e) -> r.directWallDistance(dir);
    private static final FeatureFunction reverseWallDistanceFn = (dir, r, e) -> r.reverseWallDistance(dir);

    /**
     * Helper for the angle bins; it returns a new array the same length as the input.
     */
    private static double[] toRadians(double... degrees) {
        double[] rads = new double[degrees.length];
        for (int i = 0; i < degrees.length; i++) rads[i] = Math.toRadians(degrees[i]);
        return rads;
    }

    public static Feature[] getFeatures() {
        Feature[] base = buildFeatures();
        // Without the setting, the base array is returned exactly as built.
        if (!hiddenDimEnabled) return base;
        // Arrays.copyOf pads the copy with two null slots, which the next two statements fill. The
        // extra features reuse the edges of robotTimeSinceFire and robotLastFirePower but read the
        // visible-fire getters.
        Feature[] extended = Arrays.copyOf(base, base.length + 2);
        extended[base.length] = FeatureFactory.robotFeature("robotTimeSinceVisibleFire",
                new double[]{1.5, 3.5, 7.5},
                (dir, r, e) -> r.getTimeSinceVisibleFire());
        extended[base.length + 1] = FeatureFactory.robotFeature("robotLastVisibleFirePower",
                new double[]{1.0, 2.0},
                (dir, r, e) -> r.getLastVisibleFirePower());
        return extended;
    }

    private static Feature[] buildFeatures() {
        // The order here fixes each feature's index in the returned array, so inserting or moving
        // an entry shifts every later index, including the two hidden features that getFeatures
        // appends.
        return new Feature[]{
                createBinnedFeature(),
                FeatureFactory.robotFeature("robotTimeSinceFire", new double[]{1.5, 3.5, 7.5},
                        (dir, r, e) -> r.getFlightTime()),
                FeatureFactory.robotFeature("robotLastFirePower", new double[]{1.0, 2.0},
                        (dir, r, e) -> r.getLastFirePower()),
                FeatureFactory.enemyFeature("enemyAcceleration", accelerationBins, accelerationFn),
                FeatureFactory.enemyFeature("enemyAdvance", advanceBins, advanceFn),
                FeatureFactory.enemyFeature("enemyDistance", new double[]{150, 250, 350, 450, 600},
                        (dir, r, e) -> e.getOrigin().distanceTo(r.getOrigin())),
                FeatureFactory.enemyFeature("enemyLastDirection", new double[]{0},
                        (dir, r, e) -> r.getDirection()),
                FeatureFactory.enemyFeature("enemySpeed", speedBins, speedFn),
                FeatureFactory.enemyFeature("enemyTurn", turnBins, turnFn),
                FeatureFactory.enemyFeature("enemyWallDistance", wallDistanceBins, wallDistanceFn),
                FeatureFactory.enemyFeature("enemyReverseWallDistance", wallDistanceBins, reverseWallDistanceFn),
                FeatureFactory.enemyFeature("enemyWallCrashAngle", wallCrashAngleBins,
                        (dir, r, e) -> r.directIntercept(dir).getAngle()),
                FeatureFactory.enemyFeature("enemyReverseWallCrashAngle", wallCrashAngleBins,
                        (dir, r, e) -> r.reverseIntercept(dir).getAngle()),
                FeatureFactory.enemyFeature("enemyOrbitalWallDistance", orbitalWallDistanceBins,
                        (dir, r, e) -> r.interceptCounterclockwise(dir, e.getOrigin()).getDistance()),
                FeatureFactory.enemyFeature("enemyReverseOrbitalWallDistance", orbitalWallDistanceBins,
                        (dir, r, e) -> r.interceptClockwise(dir, e.getOrigin()).getDistance()),
                FeatureFactory.enemyFeature("enemyOrbitalWallCrashAngle", wallCrashAngleBins,
                        (dir, r, e) -> r.interceptCounterclockwise(dir, e.getOrigin()).getAngle()),
                FeatureFactory.enemyFeature("enemyReverseOrbitalWallCrashAngle", wallCrashAngleBins,
                        (dir, r, e) -> r.interceptClockwise(dir, e.getOrigin()).getAngle()),
                FeatureFactory.enemyFeature("enemyTimeSinceLastDeceleration", new double[]{2, 5, 10, 20, 40},
                        (dir, r, e) -> r.getBreakTime()),
                FeatureFactory.robotFeature("robotAcceleration", accelerationBins, accelerationFn),
                FeatureFactory.robotFeature("robotAdvance", advanceBins, advanceFn),
                FeatureFactory.robotFeature("robotSpeed", speedBins, speedFn),
                FeatureFactory.robotFeature("robotTurn", turnBins, turnFn),
                FeatureFactory.robotFeature("robotWallDistance", wallDistanceBins, wallDistanceFn),
                FeatureFactory.robotFeature("robotReverseWallDistance", wallDistanceBins, reverseWallDistanceFn)
        };
    }

    /**
     * Builds the leading feature from ten ascending edges running from 2 to 70.
     */
    private static Feature createBinnedFeature() {
        double[] binEdges = {2, 4, 6, 9, 13, 18, 25, 35, 50, 70};
        return new DeltaTimeFeature(binEdges);
    }
}
