/*
 * Keeps a decaying, smoothed histogram of the guess factors at which our bullets hit, and uses it
 * to steer aim away from those factors. Each hit decays every bin and adds a Gaussian bump centred
 * on the hit. selectBestIndex reads interpolated densities and favours heavily weighted candidates
 * in low-density regions.
 */
package gun.virtual;

import app.geometry.Binning;

import java.util.Locale;

/**
 * Model for anti-surfer aiming: a decaying density, as Gaussian bumps over the guess factor, of
 * where our bullets have hit.
 */
final class AntiSurferModel {
    /** Number of grid bins from -1 to 1. */
    private static final int bins = 51;
    /** Standard deviation of the gaussian bumps. */
    private static final double sigma = 0.1;
    /** Exponential decay per observation. */
    private static final double decay = 0.98;
    /**
     * Bin i holds the density at factor -1 + 2i/50, so bin 0 is -1, bin 25 is 0 and bin 50 is +1.
     */
    private final double[] bins_ = new double[bins];
    /** Total count of observed bullets, for the log. */
    private long bulletCount;

    /** Records a hit at the given guess factor. */
    void addObservation(double factor) {
        bulletCount++;
        for (int i = 0; i < bins; i++) {
            double binFactor = -1 + 2 * ((double) i) / (bins - 1);
            // Decaying before adding makes old hits fade: a hit 35 observations back counts about
            // 0.98^35 ≈ 0.49 of a fresh one.
            bins_[i] = decay * bins_[i] + Binning.gaussian((binFactor - factor) / sigma);
        }
    }

    /** Interpolated density at the given factor. */
    double valueAt(double factor) {
        double clamped = Math.max(-1, Math.min(1, factor));
        double pos = (clamped + 1) / 2 * (bins - 1);
        // Linear interpolation: factor 0.5 gives pos 37.5, blending bins 37 and 38 equally;
        // capping lower at 49 keeps lower + 1 in range for factor 1 (pos 50, frac 1, returning bin
        // 50).
        int lower = Math.min(bins - 2, (int) pos);
        double frac = pos - lower;
        return bins_[lower] * (1 - frac) + bins_[lower + 1] * frac;
    }

    /**
     * The candidate with the highest weight * exp(-2 * density / meanDensity) — i.e. a heavily
     * weighted candidate away from where our bullets have hit.
     *
     * @return the index to use, or fallback if the model has not recorded observations yet
     */
    int selectBestIndex(double[] bearings, double[] weights, int fallback, double maxEscapeAngle,
            int direction) {
        if (bulletCount == 0) {
            return fallback;
        }
        double totalWeight = 0;
        double totalRisk = 0;
        for (int i = 0; i < bearings.length; i++) {
            totalWeight += weights[i];
            totalRisk += weights[i]
                    * valueAt(VirtualGunManager.clampedFactor(bearings[i], maxEscapeAngle, direction));
        }
        if (totalWeight <= 0 || totalRisk <= 0) {
            return fallback;
        }
        // The weight-averaged density normalizes the penalty, so a candidate at average density
        // keeps exp(-2) ≈ 0.135 of its weight and one at zero density keeps all of it.
        double meanRisk = totalRisk / totalWeight;
        int bestIndex = fallback;
        // Positive totals imply at least one positive weight, whose score beats -1, so the result
        // here is always a real candidate index; weights must be at least as long as bearings.
        double bestScore = -1;
        for (int i = 0; i < bearings.length; i++) {
            if (weights[i] <= 0) {
                continue;
            }
            double factor = VirtualGunManager.clampedFactor(bearings[i], maxEscapeAngle, direction);
            double score = weights[i] * Math.exp(-2 * valueAt(factor) / meanRisk);
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    String describe() {
        return String.format(Locale.ROOT, "%d bullets seen", bulletCount);
    }
}
