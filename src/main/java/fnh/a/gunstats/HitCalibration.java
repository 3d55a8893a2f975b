/*
 * Buckets our fired bullets by predicted hit chance and counts shots and hits per bucket, so
 * calibrate can turn a prediction into the bucket's hit rate, shrunk toward the prediction. Each
 * record also passes the outcome to ExchangeRates.
 */
package fnh.a.gunstats;

import java.util.Locale;

import fnh.core.robot.RoundListeners;
import fnh.gun.stats.GunStats;
import fnh.mega.diagnostics.Logger;
import robocode.Bullet;

/**
 * Calibrates predicted hit probabilities against our observed hit rates, bin
 * by bin.
 */
public final class HitCalibration {

    static {
        RoundListeners.addPermanentListener(won -> report());
    }

    private static final double PRIOR_WEIGHT = 20;

    private static final int binCount = GunStats.phitBins.length - 1;

    private static final long[] binShots = new long[binCount];

    private static final long[] binHits = new long[binCount];

    private static final double[] binDamage = new double[binCount];

    /** a bin converges to its observed rate, but an unproven bin is not trusted alone. */
    static double shrunkRate(double meanProbability, long shots, long hits) {
        // For example mean 0.3, 10 shots and 6 hits give (6 + 20·0.3) / 30 = 0.4.
        return (hits + PRIOR_WEIGHT * meanProbability) / (shots + PRIOR_WEIGHT);
    }

    public static double calibrate(double pHit) {
        double p = Math.min(1, pHit);
        int bin = GunStats.binIndex(GunStats.phitBins, p);
        return shrunkRate(p, binShots[bin], binHits[bin]);
    }

    /** our bullet hit them. */
    public static void recordHit(Bullet bullet) {
        record(bullet, 1);
    }

    /** our bullet did not hit them. */
    public static void recordMiss(Bullet bullet) {
        record(bullet, 0);
    }

    private static void record(Bullet bullet, int hits) {
        double pHit = GunStats.getPHitFor(bullet);
        // Bullets without a stored prediction are not counted.
        if (Double.isNaN(pHit)) {
            return;
        }
        int bin = GunStats.binIndex(GunStats.phitBins, pHit);
        binShots[bin]++;
        binHits[bin] += hits;
        // Sums predictions so report can shrink toward each bin's mean prediction.
        binDamage[bin] += pHit;
        ExchangeRates.recordHit(pHit, hits == 1);
    }

    public static void report() {
        Logger log = Logger.getInstance();
        for (int i = 0; i < binCount; i++) {
            if (binShots[i] == 0) {
                continue;
            }
            String high = i == binCount - 1 ? "1" : String.format(Locale.ROOT, "%.2f", GunStats.phitBins[i + 1]);
            log.debug(String.format(Locale.ROOT, "Hit calibration %.2f-%s: shots %d hits %d calibrated %.3f", GunStats.phitBins[i], high, binShots[i], binHits[i],
                    shrunkRate(binDamage[i] / binShots[i], binShots[i], binHits[i])));
        }
    }
}
