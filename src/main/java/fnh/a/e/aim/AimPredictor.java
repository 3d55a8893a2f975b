package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.AngleMath;
import app.movement.BattleField;

import java.util.Arrays;

/**
 * Base for the enemy-aim hypotheses: each builds a guess-factor distribution for a wave from one or more predicted
 * angles.
 */
public abstract class AimPredictor implements WaveListener {

    /** Switch {@code enemyAim.tolerant}: spread kernels over all candidate angles instead of one narrow kernel. */
    static final boolean tolerant = ExperimentSwitches.getBoolean("enemyAim.tolerant", true);

    /** Sharpness of the kernels placed at the predicted angles. */
    static final double lambda = ExperimentSwitches.getDouble("enemyAim.lambda", 20.0);

    /** Sharpness of the kernel used when reading a distribution's value near an angle. */
    static final double creditLambda = ExperimentSwitches.getDouble("enemyAim.creditLambda", 13.0);

    /** Switch {@code enemyAim.nanoCircular}. */
    static final boolean nanoCircular = ExperimentSwitches.getBoolean("enemyAim.nanoCircular", true);

    /** Switch {@code enemyAim.nonIterLinear}. */
    static final boolean nonIterLinear = ExperimentSwitches.getBoolean("enemyAim.nonIterLinear", true);

    /** The hypothesis' predicted guess factor for the wave. */
    abstract double primaryAngle(Wave wave);

    @Override
    public Bins predict(Wave wave) {
        // One weight per guess-factor bin, 51 bins in all.
        double[] weights = new double[51];
        if (tolerant) {
            for (double angle : candidateAngles(wave)) {
                // Guess factors are clamped to [-1, 1]. Every candidate adds a kernel of the same
                // scale.
                addKernel(weights, Math.max(-1.0, Math.min(1.0, angle)), lambda, 1.0);
            }
            adjustDistribution(weights, wave);
        } else {
            // This path ignores candidateAngles and adjustDistribution, so subclasses' extra
            // candidates and kernels apply only when tolerant.
            Bins.addKernel(weights, Math.max(-1.0, Math.min(1.0, primaryAngle(wave))), 0.04, 1.0);
        }
        return Bins.fromWeights(weights);
    }

    /** The guess factors to place kernels at; by default only the primary one. */
    double[] candidateAngles(Wave wave) {
        return new double[]{primaryAngle(wave)};
    }

    /** Hook for further changes to the weights after the kernels are placed. */
    void adjustDistribution(double[] weights, Wave wave) {
    }

    /** Adds scale * exp(-width * |angle - center|) to every bin. */
    static void addKernel(double[] weights, double center, double width, double scale) {
        for (int i = 0; i < weights.length; i++) {
            // Example: width 20 at 0.1 from the center adds scale * exp(-2), about 0.135 * scale.
            weights[i] += scale * Math.exp(-width * Math.abs(Bins.angle(i) - center));
        }
    }

    /** The kernel-weighted mean of the bins around an angle, scaled by the bin count. */
    static double expectedValue(Bins bins, double angle) {
        double total = 0;
        double value = 0;
        for (int i = 0; i < 51; i++) {
            double kernel = Math.exp(-creditLambda * Math.abs(Bins.angle(i) - angle));
            total += kernel;
            value += kernel * bins.weight(i);
        }
        // Scaled so that a distribution of equal weights summing to 1 gives 1.0 at any angle.
        // Values above 1 mean more weight near the angle than uniform.
        return 51 * value / total;
    }

    /**
     * These hypotheses learn nothing from bullets.
     */
    @Override
    public void learn(Wave wave, double angle) {
    }

    @Override
    public int priority() {
        return 0;
    }

    /** Iterated prediction from the current state, ignoring walls. */
    static double predictUnbounded(Wave wave, double recircF) {
        return predictBounded(wave, recircF, false);
    }

    /** Iterated prediction from the current state, optionally stopping at the walls. */
    static double predictBounded(Wave wave, double recircF, boolean createL) {
        return predictAtBin(wave, recircF, createL, 0);
    }

    /**
     * Iterated prediction with a constant turn rate from the current state (index 0) or a stored earlier one,
     * as a guess factor. With {@code createL} the path stops, clamped, when it leaves the field.
     */
    static double predictAtBin(Wave wave, double recircF, boolean createL, int bin) {
        // Index 0 is the current state. Higher indices read the stored arrays and assume that
        // entry is known.
        BattleField field = wave.battleField;
        double x = bin == 0 ? wave.enemyX : wave.enemyXs[bin];
        double y = bin == 0 ? wave.enemyY : wave.enemyYs[bin];
        double heading = bin == 0 ? wave.enemyHeading : wave.enemyHeadings[bin];
        double speed = bin == 0 ? wave.enemyVelocity : wave.enemyVelocities[bin];

        double bulletSpeed = wave.bulletSpeed();
        for (int time = 1; time <= 120; time++) {
            // Turns before moving, unlike interceptCircular.
            heading += recircF;
            x += speed * Math.sin(heading);
            y += speed * Math.cos(heading);

            // With no field the path is unbounded even when createL is set. Leaving the 18-unit
            // margin clamps the point inside it and stops.
            if (createL && field != null && !field.contains(x, y, 18)) {
                x = Math.max(18, Math.min(field.width() - 18, x));
                y = Math.max(18, Math.min(field.height() - 18, y));
                break;
            }

            if (Math.hypot(x - wave.originX(), y - wave.originY()) <= bulletSpeed * time) {
                break;
            }
        }
        // Returns a guess factor, not a bearing.
        return wave.guessFactor(AngleMath.directionAngle(wave.originX(), wave.originY(), x, y));
    }

    /**
     * The absolute bearing from (ox, oy) at which a bullet meets a target at (x, y) moving with the given heading,
     * speed and turn rate, by iteration.
     */
    static double interceptCircular(double ox, double oy, double x, double y, double heading, double speed,
                                    double turnRate, double bulletSpeed) {
        // Moves and then turns, so the first step uses the unturned heading. After 120 ticks it
        // aims at the last step.
        for (int time = 1; time <= 120; time++) {
            x += speed * Math.sin(heading);
            y += speed * Math.cos(heading);
            heading += turnRate;
            if (Math.hypot(x - ox, y - oy) <= bulletSpeed * time) {
                break;
            }
        }
        return AngleMath.directionAngle(ox, oy, x, y);
    }

    /** Non-iterative linear aim: the target is moved on by the flight time to its current distance. */
    static double interceptLinear(double ox, double oy, double x, double y, double heading, double speed,
                                  double bulletSpeed) {
        // Flight time is truncated to whole ticks. Example: distance 400 at bullet speed 11 gives
        // 36 ticks, and the target is moved 36 * speed along its heading.
        int time = (int) (Math.hypot(x - ox, y - oy) / bulletSpeed);
        double ex = x + Math.sin(heading) * speed * time;
        double ey = y + Math.cos(heading) * speed * time;
        return AngleMath.directionAngle(ox, oy, ex, ey);
    }

    /** Wall-bounded predictions from each known stored state, or from the current one if none is known. */
    static double[] predictBins(Wave wave, double recircF, int bins) {
        // Stored indices 1 to bins are read, so the stored arrays need more than bins entries. A
        // NaN x marks an unknown state.
        double[] angles = new double[bins];
        int count = 0;
        for (int bin = 1; bin <= bins; bin++) {
            if (!Double.isNaN(wave.enemyXs[bin])) {
                angles[count++] = predictAtBin(wave, recircF, true, bin);
            }
        }
        // Returns only the known states, or the current state bounded by the walls when none is
        // known.
        return count == 0 ? new double[]{predictBounded(wave, recircF, true)} : Arrays.copyOf(angles, count);
    }
}
