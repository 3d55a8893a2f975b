/*
 * Accumulates diagnostic counters over every tally call for the life of the program. Each call
 * compares the chosen candidate with the eligible candidate holding the largest value on the
 * scorer named "waves". Every counted tick lands in exactly one outcome: safest, committed or
 * outvoted. Budget and safe-label counts are recorded alongside. Outvoted ticks also feed wall-hit
 * bins and per-scorer differences, which summary turns into averages.
 */
package app.movement;

import java.util.List;

/** Diagnostic counters comparing the chosen candidate with the eligible candidate that
 * scores highest on the "waves" scorer. */
final class SurfStats {

    private static long ticks;
    private static long safestTicks;
    private static long committed;
    private static long outvoted;
    private static long budget;
    private static long safeWins;
    private static long safestSafe;
    private static long chainedSafe;
    private static double committedGap;
    private static double outvotedGap;
    private static double budgetGap;
    /**
     * Sized from the scorer list on the first counted call and reused afterwards, so the scorer
     * list must keep its length and order.
     */
    private static double[] termDeltas;
    private static String[] termNames;
    /**
     * The first four entries bin trails whose group lies within the plan's driver segments, and
     * the last four bin trails past them.
     */
    private static final long[] wallHits = new long[8];

    /** Tallies one tick: compares {@code chosen} with the safest eligible candidate among the
     * first {@code gatedTop} of {@code gated}, counting it as committed when {@code accepted}
     * and the safest one has the larger distance, and as outvoted otherwise. */
    static void tally(List scorers, List gated, int gatedTop, Candidate chosen, boolean accepted) {
        int waveIndex = -1;
        // The loop does not break, so if several scorers share the name, the last one is used.
        for (int i = 0; i < scorers.size(); i++) if (((Contributor) scorers.get(i)).name().equals("waves")) waveIndex = i;
        if (waveIndex < 0 || chosen == null || chosen.dangers == null) return;

        if (termDeltas == null) {
            termDeltas = new double[scorers.size()];
            termNames = new String[scorers.size()];
            for (int i = 0; i < scorers.size(); i++) termNames[i] = ((Contributor) scorers.get(i)).name();
        }

        Candidate safest = null;
        double worst = Double.NEGATIVE_INFINITY;
        boolean visible = false;
        // gatedTop must not exceed the size of gated; candidates beyond it are ignored.
        for (int i = 0; i < gatedTop; i++) {
            Candidate c = (Candidate) gated.get(i);
            if (c.dangers == null) continue;
            // visible stays false when every considered value is zero, and such ticks are not
            // counted at all.
            if (c.dangers[waveIndex] != 0) visible = true;
            // worst also covers ineligible candidates, so it can exceed the safest eligible value.
            worst = Math.max(worst, c.dangers[waveIndex]);
            // Only eligible candidates can be the safest one.
            if (c.eligible && (safest == null || c.dangers[waveIndex] > safest.dangers[waveIndex])) safest = c;
        }
        if (!visible || safest == null) return;
        ticks++;
        if (chosen.label.startsWith("safe")) safeWins++;
        if (chosen.label.equals("safe2")) chainedSafe++;
        if (safest.label.startsWith("safe")) safestSafe++;
        // Counts ticks where some candidate, possibly ineligible, beats the safest eligible one by
        // more than 0.01, and sums that excess.
        if (worst > safest.dangers[waveIndex] + 1e-2) { budget++; budgetGap += worst - safest.dangers[waveIndex]; }
        double gap = safest.dangers[waveIndex] - chosen.dangers[waveIndex];
        // A chosen value within 0.01 of the safest counts as matching it and ends the tally for
        // this tick.
        if (gap <= 1e-2) { safestTicks++; return; }
        // A gap counts as committed only when the choice was accepted and the safest candidate had
        // the larger distance; every other gap counts as outvoted.
        if (accepted && safest.distance > chosen.distance) {
            committed++; committedGap += gap;
            return;
        }
        outvoted++;
        outvotedGap += gap;

        // Binned by the safest trail's first moving index, and by whether its group
        // there lies past the plan's driver segments.
        if (safest.wave.totalTime() > chosen.wave.totalTime() + 1e-2) {
            int i = safest.wave.firstMovingIndex();
            int bin = i < 10 ? 0 : i < 20 ? 1 : i < 40 ? 2 : 3;
            boolean stay = safest.wave.groupAt(i) >= safest.plan.driverCount();
            wallHits[bin + (stay ? 4 : 0)]++;
        }

        // Per-scorer difference between the chosen and the safest candidate.
        for (int i = 0; i < scorers.size(); i++) termDeltas[i] += chosen.dangers[i] - safest.dangers[i];
    }

    /** Formats the accumulated counters. */
    static String summary() {
        // Each average divides by its own count and prints 0 when that count is zero; Locale.ROOT
        // keeps the decimal point fixed.
        StringBuilder out = new StringBuilder(String.format(java.util.Locale.ROOT,
                "ticks %d, safest %d, committed %d (gap %.4f), outvoted %d (gap %.4f), budget %d (gap %.4f); outvoted term deltas",
                ticks, safestTicks, committed, committed == 0 ? 0 : committedGap / committed,
                outvoted, outvoted == 0 ? 0 : outvotedGap / outvoted,
                budget, budget == 0 ? 0 : budgetGap / budget));
        out.append(String.format(java.util.Locale.ROOT, "; safe spots won %d (chained %d), safest %d",
                safeWins, chainedSafe, safestSafe));
        out.append("; safest's first wall hit own/fallback");
        // The eight wall bins print in index order: first the four within the driver segments,
        // then the four past them.
        for (long w : wallHits) out.append(' ').append(w);
        if (termNames != null) {
            for (int i = 0; i < termNames.length; i++) {
                // Term deltas are averaged over outvoted ticks, the only ticks that add to them; a
                // positive value means the chosen candidate scored higher than the safest on that
                // term.
                out.append(String.format(java.util.Locale.ROOT, " %s %.4f", termNames[i],
                        outvoted == 0 ? 0 : termDeltas[i] / outvoted));
            }
        }
        return out.toString();
    }
}
