/*
 * Keeps run-wide static totals that compare the danger predicted for the range we occupied on each
 * resolved wave with whether that wave hit. auditWaves scores each wave once against every
 * candidate plan and the chosen plan, storing minScore, meanScore and chosenScore on the wave.
 * auditResult, called when the wave resolves, adds its mass, redness, rank and window baselines to
 * the totals and histograms, and adds the choice scores only for waves auditWaves already scored.
 * printSummary writes the averages to the debug log; all counters are shared statics with no
 * locking.
 */
package fnh.a.e.aim;

import fnh.mega.diagnostics.Logger;
import app.movement.Candidate;

import java.util.List;
import java.util.Locale;

// Compares the predicted danger of resolved waves with their outcomes and logs a summary, overall
// and split into histograms by redness and by predicted mass.
public final class DangerAudit {
    // Bin edges of the histograms.
    static final double[] REDNESS_EDGES = {0.2, 0.4, 0.6, 0.8};
    /**
     * Five edges give six histogram bins; the arrays below have one more slot than edges.
     */
    static final double[] MASS_EDGES = {0.02, 0.05, 0.1, 0.2, 0.4};

    private static long waveCount;
    private static long hitCount;
    private static double predictedSum;
    private static double rednessSum;
    private static double rankSum;
    private static double randomSum;
    private static double minSum;
    private static final long[] rednessCounts = new long[REDNESS_EDGES.length + 1];
    private static final long[] rednessHits = new long[REDNESS_EDGES.length + 1];
    private static final double[] rednessSums = new double[REDNESS_EDGES.length + 1];
    private static final long[] massCounts = new long[MASS_EDGES.length + 1];
    private static final long[] massHits = new long[MASS_EDGES.length + 1];
    private static final double[] massSums = new double[MASS_EDGES.length + 1];

    // Statistics of waves scored against the candidates: the minimum, chosen and mean scores, and
    // the realized mass.
    private static long choiceWaveCount;
    private static long choiceHitCount;
    private static double choiceMinSum;
    private static double winnerSum;
    private static double choiceMeanSum;
    private static double choiceActualSum;

    // Scores each wave once against every candidate and against the chosen one.
    public static void auditWaves(List waves, Candidate chosen, List candidates, AngleRange range) {
        for (Object waveObject : waves) {
            // The waves are this package's Candidate, while the imported Candidate type is the
            // movement plan that supplies getWave.
            auditWave((fnh.a.e.aim.Candidate) waveObject, chosen, candidates, range);
        }
    }

    private static void auditWave(fnh.a.e.aim.Candidate wave, Candidate chosen, List candidates, AngleRange range) {
        // The scored flag keeps a wave from being scored twice when auditWaves runs again.
        if (wave.scored || candidates.isEmpty() || chosen == null || chosen.getWave() == null) {
            return;
        }
        wave.scored = true;
        double minScore = Double.POSITIVE_INFINITY;
        double sum = 0.0;
        for (Object planObject : candidates) {
            // Each plan's wave is turned into an angle range on this wave by Projector.project,
            // and hitChance scores that range.
            double danger = wave.hitChance(Projector.project(wave, ((Candidate) planObject).getWave(), range));
            minScore = Math.min(minScore, danger);
            sum += danger;
        }
        wave.minScore = minScore;
        // candidates was checked non-empty above, so the mean never divides by zero.
        wave.meanScore = sum / candidates.size();
        wave.chosenScore = wave.hitChance(Projector.project(wave, chosen.getWave(), range));
    }

    // Called when a wave resolves.
    static void auditResult(fnh.a.e.aim.Candidate wave) {
        AngleRange user = wave.angleRange;
        if (user.isEmpty() || wave.bins == null) {
            return;
        }
        // Offset factors may come out reversed when direction is negative, so they are ordered and
        // clamped to [-1, 1] below.
        double b0 = wave.offsetFactor(user.getMin());
        double b1 = wave.offsetFactor(user.getMax());
        double lo = Math.max(-1.0, Math.min(b0, b1));
        double hi = Math.min(1.0, Math.max(b0, b1));
        Distribution bins = wave.bins;
        double mass = wave.binMass(user);
        // Largest bin value.
        double modal = 0.0;
        // Scans bin indices 0 through 50 for the peak value.
        for (int i = 0; i < 51; i++) {
            modal = Math.max(modal, bins.valueAt(i));
        }
        double redness;
        // Example: offsets 1.2 and 1.3 clamp to lo 1.2 and hi 1.0, so the range is treated as
        // degenerate and, since lo differs from hi, redness is 0.
        if (hi - lo <= 1e-9) {
            // Degenerate range: the single bin's value against the largest one.
            redness = lo == hi && Math.abs(lo) < 1.0
                    ? bins.valueAt(Distribution.indexOf(lo)) / modal : 0.0;
        } else {
            double density = mass / (hi - lo);
            // The average density of the range divided by the peak bin's density; 1 means the
            // range is as dense as the modal bin.
            redness = density / (modal / Distribution.binWidth);
        }
        // The mass of every same-width interval across the factor axis, for rank, mean and minimum.
        double window = Math.min(2.0, Math.max(hi - lo, 1e-6));
        int below = 0;
        double sumWindow = 0.0;
        double minWindow = Double.POSITIVE_INFINITY;
        for (int cell = 0; cell <= 100; cell++) {
            // 101 start positions spread evenly from -1 to 1 - window; a window of 0.5 starts at
            // -1, -0.985, and so on, up to 0.5.
            double cellLo = -1.0 + (2.0 - window) * cell / 100.0;
            double value = bins.massBetween(cellLo, cellLo + window);
            // The 1e-12 tolerance keeps windows with equal mass from counting as below.
            if (value < mass - 1e-12) {
                below++;
            }
            sumWindow += value;
            minWindow = Math.min(minWindow, value);
        }
        waveCount++;
        if (wave.hit) {
            hitCount++;
        }
        predictedSum += mass;
        rednessSum += redness;
        // rank is the fraction of windows lighter than our range, and random is the mean window
        // mass, the expected mass of a randomly placed range of the same width.
        rankSum += below / 101.0;
        randomSum += sumWindow / 101.0;
        minSum += minWindow;
        int rIndex = binOf(redness, REDNESS_EDGES);
        rednessCounts[rIndex]++;
        rednessSums[rIndex] += mass;
        if (wave.hit) {
            rednessHits[rIndex]++;
        }
        int mIndex = binOf(mass, MASS_EDGES);
        massCounts[mIndex]++;
        massSums[mIndex] += mass;
        if (wave.hit) {
            massHits[mIndex]++;
        }
        // Only waves that auditWave scored carry a chosenScore, so the others stay out of the
        // choice totals.
        if (wave.scored && !Double.isNaN(wave.chosenScore)) {
            choiceWaveCount++;
            if (wave.hit) {
                choiceHitCount++;
            }
            choiceMinSum += wave.minScore;
            winnerSum += wave.chosenScore;
            choiceMeanSum += wave.meanScore;
            choiceActualSum += mass;
        }
    }

    private static int binOf(double value, double[] edges) {
        int i = 0;
        // Counts the edges at or below the value; a mass of 0.07 passes 0.02 and 0.05, giving bin
        // 2, and any mass of 0.4 or more lands in bin 5.
        while (i < edges.length && value >= edges[i]) {
            i++;
        }
        return i;
    }

    public static void printSummary() {
        // Nothing is logged before the first resolved wave, which also avoids dividing by zero.
        if (waveCount == 0) {
            return;
        }
        // Locale.ROOT keeps a decimal point whatever the default locale is; the choice figures are
        // printed as sums, not averages.
        StringBuilder line = new StringBuilder(String.format(Locale.ROOT,
                "Danger audit: waves %d hits %d predicted %.2f redness %.4f rank %.4f mass %.4f"
                + " random %.4f min %.4f; choice waves %d hits %d min %.4f winner %.4f mean %.4f"
                + " actual %.4f; by redness",
                waveCount, hitCount, predictedSum, rednessSum / waveCount, rankSum / waveCount,
                predictedSum / waveCount, randomSum / waveCount, minSum / waveCount,
                choiceWaveCount, choiceHitCount, choiceMinSum, winnerSum,
                choiceMeanSum, choiceActualSum));
        for (int i = 0; i < rednessCounts.length; i++) {
            // Each bin is written as count/hits/summed predicted mass.
            line.append(String.format(Locale.ROOT, " %d/%d/%.2f",
                    rednessCounts[i], rednessHits[i], rednessSums[i]));
        }
        line.append("; by mass");
        for (int i = 0; i < massCounts.length; i++) {
            line.append(String.format(Locale.ROOT, " %d/%d/%.2f",
                    massCounts[i], massHits[i], massSums[i]));
        }
        Logger.getInstance().debug(line.toString());
    }
}
