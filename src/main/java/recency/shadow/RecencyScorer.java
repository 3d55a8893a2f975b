package recency.shadow;

import java.util.Arrays;
import java.util.Locale;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.aim.grid.OccupancyGrid;

/**
 * The recency scorer. Each shot's observed offsets are scored against the
 * density of the grid they resolve to, once unchanged (the no-recency model)
 * and once for every half-life / prior-strength configuration, which blends
 * that density with recency-weighted evidence from earlier waves in the same
 * grid. Each configuration's log-likelihood is accumulated beside the
 * no-recency model's.
 */
public final class RecencyScorer {

    /** Experiment switch {@code recency.live}. */
    public static final boolean enabled = ExperimentSwitches.getBoolean("recency.live", true);

    /** Half-life candidates for the decay weighting, in ticks. */
    public static final double[] halfLives = {25, 75, 250};

    /** Prior-strength candidates: the weight the grid's own density counts as. */
    public static final double[] n0Values = {80, 300, 1000};

    /** The number of recency configurations; index {@code configCount} is the
     *  no-recency model. */
    public static final int configCount = halfLives.length * n0Values.length;
    /**
     * One slot per configuration plus the no-recency slot at index configCount: with three
     * half-lives and three prior strengths, 9 configurations and 10 slots.
     */
    public static final int slotCount = configCount + 1;

    /** Decay by age for each half-life candidate, precomputed. */
    private static final double[][] decayTable = new double[halfLives.length][1 + WaveHistory.historyCapacity];

    static {
        // Ages run 0 to historyCapacity inclusive, covering both the scan in score (ages up to
        // historyCapacity - 1) and ProfileBuilder (ages up to historyCapacity).
        for (int h = 0; h < halfLives.length; h++)
            for (int age = 0; age <= WaveHistory.historyCapacity; age++)
                decayTable[h][age] = decay(age, halfLives[h]);
    }

    /**
     * Summed natural-log densities per slot, compared only against each other, never normalised.
     */
    private final double[] logLikelihoods = new double[slotCount];

    /** The number of scored shots. */
    private long shots;

    /** Per slot, the summed density at the observed outcome, split by whether
     *  the shot hit. */
    private final double[][] outcomeSums = new double[2][slotCount];
    /**
     * Indexed by hitOutcome: 0 for a miss, 1 for a hit.
     */
    private final long[] outcomeCounts = new long[2];
    private final double[] recentWeightSums = new double[halfLives.length];
    private long sameLeafTotal, noLabelCount, noDataCount;
    /**
     * Holds the shot's own vector until its grid is resolved, then each earlier wave's vector in
     * turn during the scan.
     */
    private final double[] gridScratch;

    /**
     * @param gunVectorSize the width of the gun's observation vector
     */
    public RecencyScorer(int gunVectorSize) {
        gridScratch = new double[gunVectorSize];
    }

    /**
     * The decay weight of evidence: halving every {@code halfLife} ticks.
     */
    public static double decay(double ageInTicks, double halfLife) {
        // Example: age 25 at half-life 25 gives 0.5; age 75 gives 0.125; age 0 gives 1.
        return Math.pow(2.0, -ageInTicks / halfLife);
    }

    /**
     * The density blend: the prior at strength {@code n0} and the weighted
     * shares counted from {@code recentWeight} effective observations.
     */
    public static double blend(double prior, double n0, double weightedShare, double recentWeight) {
        // Example: prior 0.02, n0 80, weightedShare 0.5, recentWeight 5 gives (1.6 + 0.5) / 85,
        // about 0.0247. With no recent weight the prior comes back unchanged.
        return (n0 * prior + weightedShare) / (n0 + recentWeight);
    }

    /** The decay weight at an integer age, from the precomputed table. */
    public static double decayAt(int halfLifeIndex, int ageInTicks) {
        // The age must lie in 0..historyCapacity, the range the table was built for.
        return decayTable[halfLifeIndex][ageInTicks];
    }

    /**
     * The configuration to use: the no-recency model until 50 shots have been
     * scored, then the best configuration so far.
     */
    public int selectConfig() {
        // Below 50 scored shots the sums are too small to rank, so the baseline is returned.
        return shots < 50 ? configCount : bestConfig();
    }

    /**
     * Configurations are ordered half-life major. Example: config 4 is halfLives[1] = 75 with
     * n0Values[1] = 300.
     */
    public static double halfLifeOf(int config) { return halfLives[config / n0Values.length]; }
    public static double n0Of(int config) { return n0Values[config % n0Values.length]; }
    public static String configName(int config) {
        return config == configCount ? "none"
            : String.format(Locale.ROOT, "h=%.0f/n0=%.0f", halfLifeOf(config), n0Of(config));
    }

    /**
     * The offset's bin, ten units wide.
     */
    private static int toBin(double offset) {
        // Rounds to the nearest bin, with offset 0 in bin 60. Example: 14 gives 61.9, so bin 61;
        // -5 gives 60.0, so bin 60.
        return (int) (offset / 10.0 + 60.5);
    }

    /**
     * Scores one observation.
     *
     * @param selector the resolver whose {@code gridFor} maps a wave's vector to its grid
     * @param hitOutcome 1 for a hit, 0 otherwise, negative to leave the outcome split untouched
     */
    public ScoreResult score(WaveHistory history, long waveIndex, int maxAgeInTicks,
                             GridSelector selector, int hitOutcome) {
        // Unscored shots leave shots and every sum untouched; only their own counter moves.
        if (!history.hasOffset(waveIndex, maxAgeInTicks)) {
            noLabelCount++;
            return ScoreResult.NO_LABEL;
        }

        double primary = history.getPrimaryOffset(waveIndex, maxAgeInTicks);
        double secondary = history.getSecondaryOffset(waveIndex, maxAgeInTicks);

        history.readSamples(waveIndex, gridScratch);
        OccupancyGrid grid = selector.gridFor(gridScratch, maxAgeInTicks);
        // A grid with no visits is skipped so it never feeds a density into the sums.
        if (grid.getSampleCount() == 0) {
            noDataCount++;
            return ScoreResult.NO_DATA;
        }
        double observationDensity = grid.densityAt(primary, secondary);

        int cell = toBin(primary);
        int velCell = toBin(secondary);
        int shotTag = history.getPrimaryTag(waveIndex);
        int shotVel = history.getSecondaryTag(waveIndex);

        // One scan over the window: earlier waves resolving to the same grid add
        // their decay weight per half-life, and those whose offsets lie within
        // one bin of this shot's also add a ninth of it as near-offset evidence.
        Arrays.fill(recentWeights, 0);
        Arrays.fill(hitWeights, 0);

        long sameLeaf = 0;
        // At most historyCapacity - 1 waves back. Wave waveIndex - historyCapacity shares this
        // shot's ring row, so it is already overwritten.
        long oldestAge = Math.max(history.getWindowStart(), waveIndex - WaveHistory.historyCapacity + 1);
        for (long t = oldestAge; t < waveIndex; t++) {
            if (!history.hasOffset(t, maxAgeInTicks))
                continue;
            // Within the same round, only waves whose offset at this age was
            // already recorded by the shot's fire tick count as evidence.
            int age = (int) (waveIndex - t);
            // The tags are round and fire tick. Example: maxAge 20 and a shot fired at tick 100: a
            // wave fired at 85 is skipped (105 > 100); one fired at 80 counts.
            if (history.getPrimaryTag(t) == shotTag
                && history.getSecondaryTag(t) + maxAgeInTicks > shotVel)
                continue;
            history.readSamples(t, gridScratch);
            // Compared by reference: only the identical grid object counts as the same leaf.
            if (selector.gridFor(gridScratch, maxAgeInTicks) != grid)
                continue;
            sameLeaf++;
            // True when both bins lie within one of the shot's bins. That block of 3 × 3 bins is
            // why each such wave adds a ninth of its weight.
            boolean far = Math.abs(toBin(history.getPrimaryOffset(t, maxAgeInTicks)) - cell) <= 1
                && Math.abs(toBin(history.getSecondaryOffset(t, maxAgeInTicks)) - velCell) <= 1;

            // Bin the evidence by half-life; each configuration then blends it
            // with its own prior strength.
            for (int h = 0; h < halfLives.length; h++) {
                double weight = decayTable[h][age];
                recentWeights[h] += weight;
                if (far)
                    hitWeights[h] += weight / 9.0;
            }
        }

        lastLeafCount = sameLeaf;

        // The loop includes configCount, so the baseline accumulates through the same floor and
        // log as every configuration.
        for (int config = 0; config < slotCount; config++) {
            double density = config == configCount
                ? observationDensity
                // The grid density blended with the recent evidence near this outcome.
                : blend(observationDensity, n0Of(config),
                    hitWeights[config / n0Values.length], recentWeights[config / n0Values.length]);
            // Floored so the log stays finite; one shot can cost at most ln(1e-4), about -9.21.
            density = Math.max(density, 1e-4);
            otherDensities[config] = density;
            logLikelihoods[config] += Math.log(density);
            // A negative outcome still advances the log-likelihoods but stays out of the hit/miss
            // split.
            if (hitOutcome >= 0)
                outcomeSums[hitOutcome][config] += density;
        }
        if (hitOutcome >= 0)
            outcomeCounts[hitOutcome]++;

        for (int h = 0; h < halfLives.length; h++)
            recentWeightSums[h] += recentWeights[h];
        sameLeafTotal += sameLeaf;
        shots++;
        return ScoreResult.SCORED;
    }

    // Per-scan leaf accumulators, reused across shots.
    private final double[] recentWeights = new double[halfLives.length];
    private final double[] hitWeights = new double[halfLives.length];
    private final double[] otherDensities = new double[slotCount];
    private long lastLeafCount;

    public long getShots() {
        return shots;
    }

    /** The log-likelihood lead over the no-recency model, per shot. */
    public double meanRelativeLogLik(int slot) {
        // Positive means the slot leads the baseline. Example: sums -100 against -110 over 50
        // shots gives +0.2.
        return shots == 0 ? 0 : (logLikelihoods[slot] - logLikelihoods[configCount]) / shots;
    }

    /** The best configuration so far, by relative log-likelihood; {@code configCount}
     *  while the no-recency model still leads. */
    public int bestConfig() {
        // A strict comparison, so ties keep the baseline, or else the lower configuration index.
        int best = configCount;
        for (int c = 0; c < configCount; c++)
            if (logLikelihoods[c] > logLikelihoods[best])
                best = c;
        return best;
    }

    public double meanRecentWeight(int halfLifeIndex) {
        return shots == 0 ? 0 : recentWeightSums[halfLifeIndex] / shots;
    }

    /** The mean number of earlier same-grid wave records per scored shot. */
    public double meanSameLeaf() {
        return shots == 0 ? 0 : (double) sameLeafTotal / shots;
    }

    public long getNoLabelCount() {
        return noLabelCount;
    }

    public long getNoDataCount() {
        return noDataCount;
    }

    /** The mean density a slot assigned the observed outcome, by hit or miss. */
    public double meanDensity(int slot, boolean hit) {
        int category = hit ? 1 : 0;
        return outcomeCounts[category] == 0 ? 0 : outcomeSums[category][slot] / outcomeCounts[category];
    }

    public long outcomeCount(boolean hit) {
        return outcomeCounts[hit ? 1 : 0];
    }

    /** One line for the log: every configuration against the no-recency baseline. */
    public String summary() {
        StringBuilder line = new StringBuilder();
        // Only the configurations are listed; the baseline is omitted, since its relative value is
        // always 0.
        for (int c = 0; c < configCount; c++)
            line.append(c == 0 ? "" : ", ").append(String.format(Locale.ROOT,
                "%s %+.4f", configName(c), meanRelativeLogLik(c)));
        return line.toString();
    }
}
