package fnh.a.gunstats;

import java.util.Locale;

import app.geometry.MathUtil;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import robocode.Rules;

/**
 * Probabilities that shots hit, based on how many ticks the bullet would fly
 * before impact. Prior rates per flight-time bin are shifted by a common
 * log-odds offset fitted to the observed shot and hit counts.
 */
public final class FlightTimeHitModel {
    /**
     * Seven boundaries make eight bins. The count arrays, prior rates and knot table all have
     * eight entries.
     */
    static final double[] flightTimeBins = {
        10, 15, 20, 30, 40, 55, 75
    };

    private final double[] priorRates;
    private final int[] shotCounts = new int[flightTimeBins.length + 1];
    private final int[] hitCounts = new int[flightTimeBins.length + 1];
    private final double sigma;
    private final double[] binRates = new double[flightTimeBins.length + 1];
    /** Whether counts changed since the rates were last fit */
    private boolean stale = true;
    /** Weight of the wall term */
    private double wallWeight;

    FlightTimeHitModel(final double[] priorRates, final double sigma) {
        // Prior rates must match the eight bins one to one.
        if (priorRates.length != flightTimeBins.length + 1) {
            throw new IllegalArgumentException("one rate per bin");
        }
        // Copied, so later changes to the caller's array leave the priors unchanged.
        this.priorRates = priorRates.clone();
        this.sigma = sigma;
    }

    private FlightTimeHitModel withWallWeight(final double weight) {
        this.wallWeight = weight;
        return this;
    }

    /**
     * Fraction of 41 evenly spaced points across the escape arc around the
     * robot that lie at least 18 from every wall.
     */
    public static double inBoundsFraction(final double robotX, final double robotY,
                                          final double enemyX, final double enemyY,
                                          final double bulletSpeed, final double fieldWidth,
                                          final double fieldHeight) {
        final double dx = enemyX - robotX;
        final double dy = enemyY - robotY;
        final double distance = Math.sqrt(dx * dx + dy * dy);
        // atan2(dx, dy) measures angles clockwise from north, matching the sin for x and cos for y
        // below.
        final double baseAngle = Math.atan2(dx, dy);
        // Half-width of the arc a target moving at 8 per tick can reach before the bullet arrives.
        // The min keeps asin defined for bullets slower than 8. Power 3 gives speed 11 and about
        // 0.81 radians.
        final double spread = Math.asin(Math.min(1.0, 8.0 / bulletSpeed));
        final double inset = 18.0;
        int inside = 0;
        for (int i = 0; i <= 40; i++) {
            // 41 points from -spread to +spread inclusive, at the enemy's current distance from
            // the robot.
            final double angle = baseAngle - spread + 2 * spread * i / 40;
            final double x = robotX + distance * Math.sin(angle);
            final double y = robotY + distance * Math.cos(angle);
            if (x >= inset && y >= inset
                && x <= fieldWidth - inset && y <= fieldHeight - inset) {
                inside++;
            }
        }
        return inside / 41.0;
    }

    /**
     * Flight-time bin of the given time to target, where each bin includes its
     * lower boundary and goes to but excludes the next.
     */
    static int flightTimeBin(final double time) {
        // Time 12 gives bin 1, time 75 gives bin 7, and anything below 10 gives bin 0.
        int bin = 0;
        while (bin < flightTimeBins.length && time >= flightTimeBins[bin]) {
            bin++;
        }
        return bin;
    }

    /** Records a shot toward an enemy that was at the given distance with given power */
    public void recordShot(final double distance, final double power, final boolean hit) {
        // Distance 400 at power 2 flies at 14 per tick for about 28.6 ticks, landing in bin 3 (20
        // to 30).
        final int bin = flightTimeBin(distance / Rules.getBulletSpeed(power));
        shotCounts[bin]++;
        if (hit) {
            hitCounts[bin]++;
        }
        // Marks the fit out of date; the refit waits until a rate is next read.
        stale = true;
    }

    /**
     * Fitted hit rate of the given bin, refitting only when the counts have
     * changed.
     */
    double binRate(final int bin) {
        if (stale) {
            fitBins();
        }
        return binRates[bin];
    }

    /** Hit probability for a flight time and power, without wall term */
    public double hitProbabilityAtTime(final double time, final double energy) {
        return hitProbabilityAtTimeWall(time, energy, 0.0);
    }

    /**
     * Hit probability with the bins' log-odds interpolated in log flight time,
     * held at the first or last bin outside their range, then tilted by power
     * and by the weighted wall term.
     */
    public double hitProbabilityAtTimeWall(final double time, final double energy, final double wallTerm) {
        // Keeps the time positive so the logarithms below are defined.
        final double t = Math.max(time, 1e-9);
        int j = 0;
        // Interpolation knots come from distanceBins, not flightTimeBins. Knot j carries the
        // fitted rate of bin j.
        while (j < distanceBins.length && t > distanceBins[j]) {
            j++;
        }
        final double logOdds;
        if (j == 0) {
            logOdds = logit(binRate(0));
        } else if (j == distanceBins.length) {
            logOdds = logit(binRate(distanceBins.length - 1));
        } else {
            final double f = Math.log(t / distanceBins[j - 1])
               / Math.log(distanceBins[j] / distanceBins[j - 1]);
            logOdds = (1 - f) * logit(binRate(j - 1)) + f * logit(binRate(j));
        }
        // Each unit of power above 1.5 lowers the log-odds by 0.05, so power 3 subtracts 0.075.
        final double adjusted = logOdds + (-0.05 * (energy - 1.5) + wallWeight * wallTerm);
        return MathUtil.clamp(1.0 / (1.0 + Math.exp(-adjusted)), 0.005, 0.95);
    }

    /**
     * Fits a common log-odds shift of the prior rates to the counts by damped
     * Newton steps, with a Gaussian prior of width sigma on the shift.
     */
    private void fitBins() {
        // Starts from no shift on each fit. With no shots at all, the gradient stays zero and the
        // rates equal the clamped priors.
        double delta = 0.0;
        for (int iter = 0; iter < 30; iter++) {
            // Gradient and curvature of the log posterior in delta, starting from the Gaussian
            // prior's terms.
            double gradient = -delta / (sigma * sigma);
            // Curvature starts at -1 / sigma² and only decreases, so the division below never
            // divides by zero.
            double curvature = -1.0 / (sigma * sigma);
            for (int i = 0; i < shotCounts.length; i++) {
                // Bins without shots add nothing to the fit.
                if (shotCounts[i] != 0) {
                    final double base = logit(priorRates[i]);
                    final double p = 1.0 / (1.0 + Math.exp(-(base + delta)));
                    gradient += hitCounts[i] - shotCounts[i] * p;
                    curvature -= shotCounts[i] * p * (1 - p);
                }
            }
            double step = gradient / curvature; // Newton direction for Newton's method
            if (Math.abs(step) > 1.0) { // damping of Newton's method
                // Steps are limited to one unit of log-odds, so a single iteration cannot
                // overshoot by more.
                step = Math.signum(step);
            }
            delta -= step;
            // Stops once a step is negligible or after 30 iterations.
            if (Math.abs(step) < 1e-9) {
                break;
            }
        }
        for (int i = 0; i < shotCounts.length; i++) {
            // Clamping keeps every rate inside (0, 1), so the logit of the rates stays finite
            // during interpolation.
            binRates[i] = MathUtil.clamp(
                1.0 / (1.0 + Math.exp(-(logit(priorRates[i]) + delta))), 0.005, 0.95);
        }
        stale = false;
    }

    private static double logit(final double p) {
        // Defined only for p strictly between 0 and 1; the priors and fitted rates must stay in
        // that range.
        return Math.log(p / (1 - p));
    }

    /** Hit probability for a shot from given distance at given power */
    public double hitProbabilityAtDistance(final double distance, final double power) {
        return hitProbabilityAtTime(distance / Rules.getBulletSpeed(power), power);
    }

    /** Hit probability for a shot from given distance at given power, with the wall term */
    public double hitProbabilityAtDistanceWall(final double distance, final double power,
                                               final double wallTerm) {
        return hitProbabilityAtTimeWall(distance / Rules.getBulletSpeed(power), power, wallTerm);
    }

    /** Hit rates at given distance for the first firepowers up to startIndex, into result */
    public void fillHitProbabilities(final double distance, final double[] powerBins,
                                     final int startIndex, final double[] result,
                                     final double wallTerm) {
        // Only indices below startIndex are written; later entries keep whatever an earlier call
        // left.
        for (int i = 0; i < startIndex; i++) {
            result[i] = hitProbabilityAtDistanceWall(distance, powerBins[i], wallTerm);
        }
    }

    /** Flight-time knots for interpolating the bin rates */
    static final double[] distanceBins = {
        8,
        Math.sqrt(150), Math.sqrt(300), Math.sqrt(600),
        Math.sqrt(1200), Math.sqrt(2200), Math.sqrt(4125), 90
    };
    /** Prior hit rates per bin for our shots */
    static final double[] nearRates = {
        0.7913, 0.4716, 0.3027, 0.2297, 0.1810, 0.1756, 0.1055, 0.0588
    };
    /** Prior hit rates per bin for the enemy's shots */
    static final double[] farRates = {
        0.4693, 0.1314, 0.0955, 0.0803, 0.0632, 0.0502, 0.0407, 0.0325
    };

    /** Whether the wall term is used */
    public static final boolean wallTermEnabled =
        !ExperimentSwitches.getString("race.wallTerm", "true").equals("false");

    /**
     * nearModel rates our own shots and farModel the enemy's. The wall weight is zero only when
     * the switch reads exactly "false".
     */
    public static final FlightTimeHitModel nearModel =
        new FlightTimeHitModel(nearRates, 1.104).withWallWeight(wallTermEnabled ? 0.34 : 0.0);
    public static final FlightTimeHitModel farModel =
        new FlightTimeHitModel(farRates, 1.298).withWallWeight(wallTermEnabled ? 0.42 : 0.0);

    /** Label of a flight-time bin */
    private static String binLabel(final int bin) {
        if (bin == 0) {
            // Bin 0 reads "<10", bin 7 reads ">=75", and bin 3 reads "20-30".
            return "<" + (int) flightTimeBins[0];
        }
        if (bin == flightTimeBins.length) {
            return ">=" + (int) flightTimeBins[flightTimeBins.length - 1];
        }
        return (int) flightTimeBins[bin - 1] + "-" + (int) flightTimeBins[bin];
    }

    /** Logs shot counts, hit counts and the fitted rate for each flight-time bin */
    private void reportBins(final Logger logger, final String label) {
        // Reading binRate here can trigger a refit.
        for (int bin = 0; bin <= flightTimeBins.length; bin++) {
            logger.debug(String.format(Locale.ROOT,
                "Flight-time hits %s %s: shots %d hits %d rate %.4f",
                label, binLabel(bin), shotCounts[bin], hitCounts[bin], binRate(bin)));
        }
    }

    /** Logs the bins of both models */
    public static void reportAll() {
        final Logger logger = Logger.getInstance();
        nearModel.reportBins(logger, "ours");
        farModel.reportBins(logger, "theirs");
    }

    static {
        RoundListeners.addPermanentListener(e -> reportAll());
    }
}
