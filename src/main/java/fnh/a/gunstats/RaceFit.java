/*
 * Keeps a running fit of round-win probability against a per-round quantity x, with slope a and
 * intercept b starting at prior values. During a round, addSample drops each clamped x into one of
 * 40 bins. endRound turns the round's counts into shares summing to 1, adds them to the long-run
 * weights (and to the targets when the round was won), clears the round's counters and refits.
 * refit takes a few Newton steps on a weighted likelihood penalized towards the priors. The
 * registered listener calls endRound and then printFit.
 */
package fnh.a.gunstats;

import java.util.Locale;

import app.geometry.MathUtil;
import fnh.mega.diagnostics.Logger;
import fnh.round.RoundListeners;

/** Fits the round-win probability as model(a * x + b) online from per-round samples of x. */
public final class RaceFit
{
    /**
     * x is clamped to [-5, 5] and split into 40 bins, each 0.25 wide.
     */
    private static final int BINS = 40;
    private static final double MIN_POWER = -5.0;
    private static final double POWER_RANGE = 10.0;
    /**
     * Prior means and standard deviations for a and b; refit adds a Gaussian penalty built from
     * them, which holds the fit near these values until enough rounds carry weight.
     */
    private static final double PRIOR_SLOPE = 0.77;
    private static final double PRIOR_INTERCEPT = -0.36;
    private static final double PRIOR_SLOPE_STDDEV = 0.25;
    private static final double PRIOR_INTERCEPT_STDDEV = 0.50;
    private static final double MAX_ETA = 8.0;
    private static final double MIN_PROBABILITY = 1.0E-9;
    private static final int ITERATIONS = 4;
    /**
     * binWeight[i] sums the bin's per-round share over all rounds, and binMeanSums[i] sums the
     * share-weighted x, so binMeanSums[i] / binWeight[i] is the bin's mean x.
     */
    private static final double[] binWeight = new double[BINS];
    private static final double[] binTargets = new double[BINS]; // proportion mass from rounds that were won
    private static final double[] binMeanSums = new double[BINS];
    private static final int[] binCounts = new int[BINS];
    private static final double[] binSums = new double[BINS];
    private static int sampleCount;
    private static double slope = PRIOR_SLOPE;
    private static double intercept = PRIOR_INTERCEPT;
    private static int rounds;

    static
    {
        RoundListeners.addListener(roundWon -> {
            endRound(roundWon);
            printFit();
        });
    }

    /** Slope of the current fit. */
    public static double getSlope()
    {
        return slope;
    }

    public static double getIntercept()
    {
        return intercept;
    }

    /** Registers one sample for the current round. */
    public static void addSample(double differentialPower)
    {
        double power = MathUtil.clamp(differentialPower, MIN_POWER, MIN_POWER + POWER_RANGE);
        // Example: 1.3 gives (1.3 + 5) / 10 x 40 = 25.2, so bin 25. An input of 5 gives 40, which
        // is clamped to 39, and -7 is first clamped to -5, giving bin 0.
        int bin = MathUtil.clampToInt((int) ((power - MIN_POWER) / POWER_RANGE * BINS), 0, BINS - 1);
        binCounts[bin]++;
        binSums[bin] += power;
        sampleCount++;
    }

    /** Folds the round's bin proportions into the totals and refits the curve. */
    public static void endRound(boolean roundWon)
    {
        // A round with no samples changes nothing and is not counted, though the listener still
        // prints the fit.
        if (sampleCount <= 0)
        {
            return;
        }
        for (int i = 0; i < BINS; i++)
        {
            // Example: three samples in bin 25 summing 3.9 and one in bin 10 at -2.4 add weights
            // 0.75 and 0.25 and mean sums 0.975 and -0.6, so bin 25's mean stays 1.3.
            double proportion = (double) binCounts[i] / sampleCount;
            binWeight[i] += proportion;
            binMeanSums[i] += binSums[i] / sampleCount;
            if (roundWon)
            {
                binTargets[i] += proportion;
            }
            binCounts[i] = 0;
            binSums[i] = 0;
        }
        sampleCount = 0;
        rounds++;
        refit();
    }

    public static void printFit()
    {
        Logger.getInstance().debug(String.format(Locale.ROOT, "Race fit: a %.3f b %.3f rounds %d",
                slope, intercept, rounds));
    }

    private static void refit()
    {
        for (int iteration = 0; iteration < ITERATIONS; iteration++)
        {
            double slopeScore = -(slope - PRIOR_SLOPE) / (PRIOR_SLOPE_STDDEV * PRIOR_SLOPE_STDDEV);
            double interceptScore = -(intercept - PRIOR_INTERCEPT) / (PRIOR_INTERCEPT_STDDEV * PRIOR_INTERCEPT_STDDEV);
            double slopeSlope = 1.0 / (PRIOR_SLOPE_STDDEV * PRIOR_SLOPE_STDDEV);
            double interceptSlope = 1.0 / (PRIOR_INTERCEPT_STDDEV * PRIOR_INTERCEPT_STDDEV);
            double crossSlope = 0.0;
            for (int i = 0; i < BINS; i++)
            {
                // A bin with no weight has no mean x, so it is skipped rather than divided by
                // zero.
                if (binWeight[i] <= 0.0)
                {
                    continue;
                }
                double power = binMeanSums[i] / binWeight[i];
                double eta = MathUtil.clamp(slope * power + intercept, -MAX_ETA, MAX_ETA);
                // Clamping eta and the probability keeps probability * (1 - probability) above
                // zero in the divisions below.
                double probability = MathUtil.clamp(RaceModel.normalCdf(eta), MIN_PROBABILITY, 0.999999999);
                double pdf = RaceModel.normalPdf(eta);
                double variance = probability * (1.0 - probability);
                // Compares the won share with the share the model expects, scaled by pdf over the
                // Bernoulli variance, and the curvature is the matching weight for the step.
                double residual = (binTargets[i] - binWeight[i] * probability) * pdf / variance;
                double curvature = binWeight[i] * pdf * pdf / variance;
                slopeScore += residual * power;
                interceptScore += residual;
                slopeSlope += curvature * power * power;
                crossSlope += curvature * power;
                interceptSlope += curvature;
            }
            // Solves the 2x2 system of curvatures against scores through its explicit inverse, and
            // the new a and b are then clamped to [0.1, 3] and [-3, 3].
            double determinant = slopeSlope * interceptSlope - crossSlope * crossSlope;
            if (determinant < 1.0E-12)
            {
                return;
            }
            slope = MathUtil.clamp(slope + (interceptSlope * slopeScore - crossSlope * interceptScore) / determinant,
                    0.1, 3.0);
            intercept = MathUtil.clamp(intercept + (slopeSlope * interceptScore - crossSlope * slopeScore)
                    / determinant, -3.0, 3.0);
        }
    }
}
