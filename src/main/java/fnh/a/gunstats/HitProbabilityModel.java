package fnh.a.gunstats;

import java.util.Arrays;
import java.util.Locale;

import app.geometry.MathUtil;
import fnh.gun.stats.RaceFit;

/**
 * Evaluates the race between the two robots by distance, choosing our
 * firepower among the cooling-rate bins, and caches the results per distance
 * bin and quantised wall terms.
 */
public final class HitProbabilityModel {

    private final double[] powerBins;
    private final double[] binHitRates;
    private final double coolingRate;
    /**
     * 48 distance bins times 11 share steps times 11 calibration steps. The key layout below must
     * stay within this size.
     */
    private final double[] cachedRates = new double[5808];
    private final boolean[] cacheFilled = new boolean[5808];

    /** Bin index chosen by the most recent computation */
    private int lastBin;

    /** Number of power bins affordable with our energy */
    private int startBin;

    // Energies and pending payoffs visible to the most recent computation
    private double ourEnergy;
    private double enemyEnergy;
    private double ourEnergyRate;
    private double enemyEnergyRate;
    private double ourBulletRate;
    private double enemyBulletRate;

    /** Diagnostic count of evaluations per distance and firepower bins */
    private static long[][] binCounts;
    private static double[] powerLevels;

    public HitProbabilityModel(final double coolingRate) {
        this.coolingRate = coolingRate;
        powerBins = BulletMath.firepowerBins(coolingRate);
        binHitRates = new double[powerBins.length];
        // The diagnostic table is static and shared, sized by the power bins of the first instance
        // created.
        if (binCounts == null) {
            binCounts = new long[12][powerBins.length];
            powerLevels = powerBins;
        }
    }

    /**
     * Sets the energies and pending payoffs to plan with, and clears the cache
     * of distance evaluations.
     */
    public void setEnergies(final double ourEnergy, final double enemyEnergy) {
        this.ourEnergy = ourEnergy;
        this.enemyEnergy = enemyEnergy;
        this.ourEnergyRate = ExchangeRates.getOurPendingBonus();
        this.enemyEnergyRate = ExchangeRates.getTheirPendingDamage();
        ourBulletRate = RaceFit.getSlope();
        enemyBulletRate = RaceFit.getOffset();
        // Reserves 0.1 energy. The result serves as the exclusive end of the power bins that are
        // evaluated.
        startBin = BulletMath.binIndex(powerBins, ourEnergy - 0.1);
        Arrays.fill(cacheFilled, false);
    }

    /**
     * 25-unit distance bins, clamped to 0..47 so any distance maps into the cache. Distance 130
     * gives bin 5.
     */
    static int binOf(final double distance) {
        return MathUtil.clampInt((long) (distance / 25.0), 0, 47);
    }

    /**
     * Centre distance of a bin: bin 5 gives 137.5.
     */
    static double binPower(final int bin) {
        return (bin + 0.5) * 25.0;
    }

    /**
     * Race evaluation at the given distance, cached by distance bin and the two
     * wall terms quantised to tenths.
     *
     * @param distance distance to the enemy
     * @param shareState wall term for our hit model, in [0, 1]
     * @param calibState wall term for the enemy's hit model, in [0, 1]
     */
    public double hitProbability(final double distance, final double shareState, final double calibState) {
        // Rounding to tenths gives 11 steps, 0 to 10, for each wall term.
        final int shareIndex = (int) Math.round(MathUtil.clamp(shareState, 0.0, 1.0) * 10.0);
        final int calibIndex = (int) Math.round(MathUtil.clamp(calibState, 0.0, 1.0) * 10.0);
        final int bin = binOf(distance);
        // The largest key is (47 * 11 + 10) * 11 + 10 = 5807, the last cache slot.
        final int key = (bin * 11 + shareIndex) * 11 + calibIndex;
        if (!cacheFilled[key]) {
            // Evaluated at the bin centre and the quantised terms, so every input in the same cell
            // shares one value until setEnergies clears the cache.
            cachedRates[key] = computeHitProbability(binPower(bin), shareIndex / 10.0, calibIndex / 10.0);
            cacheFilled[key] = true;
            // Counted only on a cache miss, using the power bin the computation just chose. Rows
            // are 100-unit distance bands, with 1100 and beyond folded into row 11.
            binCounts[Math.min(11, (int) (binPower(bin) / 100.0))][lastBin]++;
        }
        return cachedRates[key];
    }

    /**
     * Race value of the best power choice at the given distance, according to
     * the race model.
     */
    double computeHitProbability(final double distance,
                                 final double shareFraction,
                                 final double calibration) {
        // Only bins below startBin are filled, and bestChoice receives the same startBin.
        FlightTimeHitModel.nearModel.fillHitProbabilities(distance, powerBins, startBin, binHitRates, shareFraction);
        ExchangeModel enemyDamage = ExchangeRates.buildModel(distance, calibration);
        lastBin = RaceModel.bestChoice(powerBins, binHitRates, startBin,
                                       ourEnergy, enemyEnergy, coolingRate, enemyDamage,
                                       ourEnergyRate, enemyEnergyRate, ourBulletRate, enemyBulletRate);
        return RaceModel.raceValue(ourEnergy, enemyEnergy, powerBins[lastBin], binHitRates[lastBin], BulletMath.ticksToCool(powerBins[lastBin], coolingRate), enemyDamage,
                                   ourEnergyRate, enemyEnergyRate, ourBulletRate, enemyBulletRate);
    }

    /** Diagnostic summary of the most frequent power choice, per 100-unit distance bin */
    public static String describeBins() {
        final StringBuilder builder = new StringBuilder();
        if (binCounts == null) {
            return "";
        }
        for (int bin = 0; bin < binCounts.length; bin++) {
            int best = 0;
            // Ties keep the lower power bin; rows with no counts are left out.
            for (int powerBin = 1; powerBin < powerLevels.length; powerBin++) {
                if (binCounts[bin][powerBin] > binCounts[bin][best]) {
                    best = powerBin;
                }
            }
            if (binCounts[bin][best] != 0) {
                builder.append(String.format(Locale.ROOT, " %d:%.2f", (int) (bin * 100.0),
                                             powerLevels[best]));
            }
        }
        return builder.toString();
    }
}
