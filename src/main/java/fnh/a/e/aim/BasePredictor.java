/*
 * Builds, for each rival model of the enemy's aim, a 51-bin belief over the bearing offset, and
 * supplies the flight simulations the rivals aim with. predict() either lays an exponential
 * kernel at every offset from samples() and then lets addExtraTerms add more, or places one peak
 * at offset(). Subclasses must supply offset, and may override samples and addExtraTerms. The
 * stepped simulations start from the Candidate's live reading or from one stored at a segment
 * index, and move the target until a bullet from the origin could reach it. predictBearing and
 * aimBearing use closed forms instead.
 */
package fnh.a.e.aim;

import app.geometry.Angles;
import app.movement.Battlefield;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.Arrays;

import robocode.util.Utils;

/** Common machinery for the enemy-aim predictors: kernel mixtures over the 51 offset bins,
    and the linear and circular flight simulations they aim with. */
public abstract class BasePredictor implements Predictor {
    /** Whether the distribution mixes kernels at every sample plus the subclass extras, or
        places a single peak at the predicted offset. */
    static final boolean tolerant       = ExperimentSwitches.getBoolean("enemyAim.tolerant", true);
    /** Kernel sharpness for the belief mixtures. */
    static final double lambda          = ExperimentSwitches.getDouble("enemyAim.lambda", 20.0);
    /** Kernel sharpness used by {@link #weightedMean}. */
    static final double creditLambda    = ExperimentSwitches.getDouble("enemyAim.creditLambda", 13.0);
    static final boolean nanoCircular   = ExperimentSwitches.getBoolean("enemyAim.nanoCircular", true);
    static final boolean nonIterLinear  = ExperimentSwitches.getBoolean("enemyAim.nonIterLinear", true);
    static final boolean linearDrag     = ExperimentSwitches.getBoolean("enemyAim.linearDrag", true);
    static final int[] segments = {1, 2, 7, 8, 9, 10};

    /** The predicted bearing offset of the enemy's aim. */
    abstract double offset(Candidate candidate);

    @Override public Distribution predict(final Candidate candidate) {
        // One weight per bin, indexed 0..50; weightedMean hard-codes the same count of 51.
        final double[] kernels = new double[51];
        if (tolerant) {
            final double[] impr = samples(candidate);
            // Each sample is clamped into [-1, 1] before it becomes a kernel center, so an offset
            // beyond that range puts its peak at the edge, and every sample gets equal weight 1.
            for (final double d : impr) addKernel(kernels, Math.max(-1.0, Math.min(1.0, d)), lambda, 1.0);
            // Extras run after all samples, so a subclass that sums the array, as HeadOn does,
            // sees the sample kernels too.
            addExtraTerms(kernels, candidate);
        } else {
            // Without tolerance only offset() counts: samples() and addExtraTerms are skipped, and
            // one peak with the 0.04 argument is placed.
            Distribution.addPeak(kernels, Math.max(-1.0, Math.min(1.0, offset(candidate))), 0.04, 1.0);
        }
        return Distribution.fromWeights(kernels);
    }

    /** Offsets that get a kernel each. Default is the single predicted offset. */
    double[] samples(final Candidate candidate) {
        return new double[] {offset(candidate)};
    }

    /** Hook for extra kernels added after the samples; none by default. */
    void addExtraTerms(final double[] kernels, final Candidate candidate) {
    }

    /**
     * Adds weight·exp(-kernelLambda·|binAngle(i) − center|) to every bin, a peak that falls off
     * exponentially with angular distance; with lambda 20, a bin 0.05 from the center gets e^-1 ≈
     * 0.37 of the weight and one 0.1 away about 0.14.
     */
    static void addKernel(final double[] values, final double center, final double kernelLambda, final double weight) {
        for (int i = 0; i < values.length; ++i) {
            values[i] += weight * Math.exp(-kernelLambda * Math.abs(Distribution.binAngle(i) - center));
        }
    }

    /** Kernel-weighted mean of the distribution's bin values around {@code center}, scaled by
        the bin count. */
    static double weightedMean(final Distribution distribution, final double center) {
        double z = 0.0, weighted = 0.0;
        for (int i = 0; i < 51; ++i) {
            // The same exponential kernel with creditLambda; dividing by z below normalizes these
            // weights, so a distribution with the same value v in every bin yields 51·v wherever
            // center lies.
            final double k = Math.exp(-creditLambda * Math.abs(Distribution.binAngle(i) - center));
            z += k;
            weighted += k * distribution.valueAt(i);
        }
        return 51.0 * weighted / z;
    }

    /**
     * None of the predictors shown here keeps state, so observations are ignored.
     */
    @Override public void update(final Candidate candidate, final double time) {
    }

    @Override public int bulletCount() {
        return 0;
    }

    /** Bearing offset at which the enemy is met if it keeps the given turn rate, simulated
        tick by tick from the current fire point. */
    static double simulatedAngle(final Candidate candidate, final double steeringRate) {
        return simulateAngle(candidate, steeringRate, false);
    }

    /** As {@link #simulatedAngle}, optionally stopping (clamped to the field) when the arc
        leaves the battlefield. */
    static double simulateAngle(final Candidate candidate, final double steeringRate, final boolean walls) {
        return simulateAngleAt(candidate, steeringRate, walls, 0);
    }

    /** The arc flown from the fire point observed at {@code segment}: its position, heading,
        and speed stand in for the live ones. */
    static double simulateAngleAt(final Candidate candidate, final double steeringRate,
        final boolean walls, final int segment) {
        final Battlefield field = candidate.battlefield;
        // Segment 0 means the live reading; any other index reads the stored arrays, which the
        // caller must have checked for NaN, as simulateAll does.
        final double bx = segment == 0 ? candidate.x : candidate.xs[segment];
        final double by = segment == 0 ? candidate.y : candidate.ys[segment];
        double heading = segment == 0 ? candidate.heading : candidate.headings[segment];
        final double velocity = segment == 0 ? candidate.velocity : candidate.velocities[segment];
        double x = bx, y = by;
        final double bulletSpeed = candidate.speed();
        // At most 120 ticks are simulated; if no meeting occurs by then, the position after tick
        // 120 is used.
        for (int t = 1; t <= 120; ++t) {
            // The turn is applied before each step, so even the first step moves along the turned
            // heading; simulateBearing does the opposite.
            heading = heading + steeringRate;
            x = x + velocity * Math.sin(heading);
            y = y + velocity * Math.cos(heading);
            // The 18-unit margin is used both for the containment check and for the clamp below.
            if (walls && field != null && !field.contains(x, y, 18.0)) {
                // Clamp to the field and stop where the arc leaves it.
                x = Math.max(18.0, Math.min(field.getWidth() - 18.0, x));
                y = Math.max(18.0, Math.min(field.getHeight() - 18.0, y));
                break;
            }
            // Stops at the first tick t at which the target is within bulletSpeed·t of the origin;
            // the origin is always the candidate's current one, even when the start point comes
            // from an older segment.
            if (Math.hypot(x - candidate.originX(), y - candidate.originY()) <= bulletSpeed * t) {
                break;
            }
        }
        return candidate.bearingOffset(Angles.angleOf(candidate.originX(), candidate.originY(), x, y));
    }

    /** Absolute bearing of the hit found by simulating from ({@code x}, {@code y}) with the
        given velocity and turn rate at each tick of flight. */
    static double simulateBearing(final double originX, final double originY, double x, double y,
        double heading, final double velocity, final double turnRate, final double bulletSpeed) {
        // Same stopping rule and 120-tick cap as simulateAngleAt, but with no wall check, and the
        // result is an absolute bearing.
        for (int t = 1; t <= 120; ++t) {
            // Moves first and turns afterwards, so the first step follows the unturned heading.
            x = x + velocity * Math.sin(heading);
            y = y + velocity * Math.cos(heading);
            heading = heading + turnRate;
            if (Math.hypot(x - originX, y - originY) <= bulletSpeed * t) {
                break;
            }
        }
        return Angles.angleOf(originX, originY, x, y);
    }

    /** Absolute bearing to the straight-line position after the current distance's flight time. */
    static double predictBearing(final double originX, final double originY, final double x, final double y,
        final double heading, final double velocity, final double bulletSpeed) {
        // The flight time is the current distance over bullet speed, truncated and not solved
        // again for the moved target: at distance 300 and speed 14 it is 21 ticks, and the target
        // moves 21·velocity along its heading.
        final int flightEstimate = (int) (Math.hypot(x - originX, y - originY) / bulletSpeed);
        return Angles.angleOf(originX, originY, x + Math.sin(heading) * velocity * flightEstimate,
            y + Math.cos(heading) * velocity * flightEstimate);
    }

    /** Closed-form linear lead: the direct bearing plus the asin of the lateral speed ratio. */
    static double aimBearing(final double originX, final double originY, final double x, final double y,
        final double heading, final double velocity, final double bulletSpeed) {
        final double bearing = Angles.angleOf(originX, originY, x, y);
        // Lateral speed over bullet speed: velocity 8 moving square to the bearing against bullet
        // speed 16 gives 0.5, a lead of asin(0.5) ≈ 0.52 rad.
        final double sinTerm = velocity * Math.sin(heading - bearing) / bulletSpeed;
        // Clamping the ratio to [-1, 1] keeps asin defined when the lateral speed exceeds the
        // bullet speed; the lead is then ±π/2.
        return Utils.normalAbsoluteAngle(bearing + Math.asin(Math.max(-1.0, Math.min(1.0, sinTerm))));
    }

    /** {@link #aimBearing} turned by {@code aimOffset}. */
    static double aimBearingOffset(final double originX, final double originY, final double x, final double y,
        final double heading, final double velocity, final double bulletSpeed, final double aimOffset) {
        // The extra turn is normalized to a relative angle first, so a turn of 2π − 0.1 acts as
        // −0.1.
        return Utils.normalAbsoluteAngle(aimBearing(originX, originY, x, y, heading, velocity, bulletSpeed)
            + Utils.normalRelativeAngle(aimOffset));
    }

    /** Wall-clamped simulated offsets from every observed fire point in segments 1..{@code max};
        falls back to the live fire point if none was observed. */
    static double[] simulateAll(final Candidate candidate, final double steeringRate, final int max) {
        // A NaN x marks a segment with no observed fire point; xs must have a valid index max.
        final double[] samples = new double[max];
        int n = 0;
        for (int segment = 1; segment <= max; ++segment) {
            if (!Double.isNaN(candidate.xs[segment])) {
                samples[n++] = simulateAngleAt(candidate, steeringRate, true, segment);
            }
        }
        // Example: with max 3 and only segments 1 and 3 observed, two samples are returned; with
        // none observed, one sample from the live reading.
        return n == 0 ? new double[] {simulateAngle(candidate, steeringRate, true)}
                      : Arrays.copyOf(samples, n);
    }
}
