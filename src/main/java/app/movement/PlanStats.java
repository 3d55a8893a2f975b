/*
 * Gathers diagnostics on the planner's turn-by-turn choices, all in static state shared across
 * turns. Each turn the planner calls trackCandidates first, then recordValues, then recordSwitch
 * once with the plan it kept or picked. recordSwitch sorts any switch by cause and passes the
 * chosen path to recordTrack. recordTrack keeps the last 64 paths in a time-indexed ring and
 * grades earlier ones against the present state. survivalAt feeds the hold-series survival rate
 * back to callers, and summary formats every counter into one line.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Counters on how the planner switches plans and how well its winning paths match what happens
 *  later; {@link #summary()} reports them in one line. */
public final class PlanStats {
    /** Switches away from a plan that had run out, or that was not fully scored. */
    static long expiredSwitches, ineligibleSwitches;
    /** Switches in a turn where a wave appeared or disappeared. */
    static long newWaveSwitches, waveGoneSwitches;
    /** Switches after the held plan's score fell more than the margin below the last winning score,
     *  switches to a better scoring plan, and switches whose new path heads the opposite way. */
    static long devaluedSwitches, outbidSwitches, reversals;
    /** Outbid switches to a candidate labelled random. */
    static long randomOutbids;
    /** Summed score gain of outbid switches. */
    static double gapSum;
    /** Turns between switches, in power-of-two buckets. */
    static final long[] gapHistogram = new long[6];
    /** How far along the winning path the waves are still in flight, in ten-step bands. */
    static final long[] horizonNeed = new long[8];
    /** Ages at which an earlier winning path is compared with where the robot actually is. */
    static final int[] DRIFT_HORIZONS = {5, 10, 20, 30, 45};
    /**
     * driftSum and driftCount line up with DRIFT_HORIZONS by index; summary reports sum divided by
     * count as the mean positional error at that age.
     */
    static final double[] driftSum = new double[DRIFT_HORIZONS.length];
    static final long[] driftCount = new long[DRIFT_HORIZONS.length];
    /**
     * The cap of 63 keeps every age k in 1..63 nonzero modulo the 64-slot ring, so the slot graded
     * at age k is never the slot this turn is about to overwrite.
     */
    static final int MAX_HORIZON = Math.min(Planner.HORIZON, 63);
    /** Per age, how often a remembered winning path still matched the actual state; series 1 holds
     *  the turns whose switch margin exceeded the default. */
    static final long[][] survivalHits = new long[2][MAX_HORIZON + 1];
    /**
     * Totals count comparisons made at each age, and hits count those that still matched; survival
     * rate is hits divided by totals.
     */
    static final long[][] survivalTotals = new long[2][MAX_HORIZON + 1];
    /** Winning paths of the last 64 turns, slotted by time, with their series and whether they still match. */
    private static final boolean[] holdFlags = new boolean[64];
    /**
     * A slot's valid flag only goes from true to false until the slot is rewritten. A path that
     * diverged at age 4 therefore counts as a miss at every later age too.
     */
    private static final boolean[] survivalValid = new boolean[64];
    /**
     * Reused as the destination argument when a remembered path's state is rebuilt for comparison.
     */
    private static final RobotState emptyState = new RobotState();
    /**
     * Slot i holds the path chosen at a time t with t mod 64 equal to i. Each Path is allocated on
     * first use and then refilled in place.
     */
    private static final Path[] tracks = new Path[64];
    /** Whether per-kind value statistics are collected. */
    static final boolean VALUE_STATS = ExperimentSwitches.getBoolean("move.valueStats", false);
    /**
     * -1 means no switch has happened yet, so the first switch adds nothing to the gap histogram.
     */
    private static long lastTime = -1;
    /**
     * NaN means no earlier winning score, which makes recordSwitch skip the devalued test.
     */
    private static double lastScore = Double.NaN;
    /**
     * Wave ids from the previous call, of which only the first lastCount entries are meaningful.
     */
    private static final long[] lastCandidates = new long[64];
    private static int lastCount;
    private static boolean hasNewCandidate, hasGoneCandidate;
    private static final Map<String, double[]> valueStats = new LinkedHashMap<>();

    /** Notes whether waves appeared or disappeared since the previous call. */
    static void trackCandidates(List<fnh.a.e.aim.Candidate> candidates) {
        // Both flags describe only this call, so they are cleared before the comparison.
        hasNewCandidate = hasGoneCandidate = false;
        // At most 64 waves are compared, and the same cap applies when they are stored. Waves past
        // the 64th are ignored on both sides.
        int count = Math.min(candidates.size(), lastCandidates.length);
        for (int i = 0; i < count; i++) {
            long id = candidates.get(i).id();
            boolean seen = false;
            // A linear scan over at most 64 ids each, so the double loop is bounded by 4096
            // checks.
            for (int j = 0; j < lastCount; j++) seen |= lastCandidates[j] == id;
            if (!seen) hasNewCandidate = true;
        }
        // The reverse pass finds ids that were present last call but are absent now.
        for (int i = 0; i < lastCount; i++) {
            boolean seen = false;
            for (int j = 0; j < count; j++) seen |= candidates.get(j).id() == lastCandidates[i];
            if (!seen) hasGoneCandidate = true;
        }
        // Records this call's ids so the next call can compare against them.
        for (int i = 0; i < count; i++) lastCandidates[i] = candidates.get(i).id();
        lastCount = count;
    }

    /** Tallies this turn's plan choice by cause and records the chosen path.
     *  @param margin the switch margin in force */
    static void recordSwitch(Surfer situation, Candidate before, Candidate chosen, double runnerUp, double margin) {
        long now = situation.me.time;
        // A held plan arrives here with chosen equal to before, so only real changes are counted.
        // The first choice after a null plan also counts as a switch.
        if (chosen != before) {
            // For example, switches at turns 10 and 14 give a gap of 4, which lands in bucket 2.
            if (lastTime >= 0) gapHistogram[ageBucket(now - lastTime)]++;
            lastTime = now;
            // Causes are tested in this order and each switch is credited to the first cause that
            // matches. A switch in a turn with a new wave and an expired plan counts only as
            // expired.
            if (before == null || !before.hasMoreSegments()) expiredSwitches++;
            else if (!before.eligible) ineligibleSwitches++;
            else if (hasNewCandidate) newWaveSwitches++;
            else if (hasGoneCandidate) waveGoneSwitches++;
            else if (!Double.isNaN(lastScore) && before.distance < lastScore - margin) devaluedSwitches++;
            else {
                outbidSwitches++;
                // Outbid switches add the score gain; summary divides this sum by outbidSwitches
                // to get the mean gap.
                gapSum += chosen.distance - before.distance;
                if (chosen.label.startsWith("random")) randomOutbids++;
            }
            // Reversals are counted on top of the cause, so they overlap the other counters.
            if (before != null && before.wave != null && isReversal(before.wave, chosen.wave)) reversals++;
        }
        // Updated on holds as well, so the devalued test compares against the previous turn's
        // winning score.
        lastScore = chosen.distance;
        horizonNeed[horizonBucket(situation.waves, chosen.wave)]++;
        // A margin above the default SWITCH_MARGIN puts this turn's path in survival series 1, the
        // one survivalAt reads.
        recordTrack(situation.me, chosen.wave, margin > Planner.SWITCH_MARGIN);
    }

    /** Share of held paths that still matched after {@code turns} turns, pulled toward a prior
     *  whose weight fades with the age. */
    public static double survivalAt(int turns) {
        if (turns < 1) return 1;
        if (turns > MAX_HORIZON) return 0;
        // The prior acts as 200 pseudo-observations at rate exp(-turns/10). At turns 10 the prior
        // is about 73.6, so with no data the result is 0.368. With 100 hits in 400 totals it is
        // (100+73.6)/600, about 0.289.
        double prior = 200 * Math.exp(-turns / 10.0);
        return (survivalHits[1][turns] + prior) / (survivalTotals[1][turns] + 200);
    }

    /** Forgets the switch history and clears the remembered paths. */
    static void reset() {
        // Only the switch history and the paths are cleared. Every counter and histogram keeps
        // accumulating.
        lastTime = -1;
        lastScore = Double.NaN;
        // With lastCount at 0, the next trackCandidates call sees every wave as new and none as
        // gone.
        lastCount = 0;
        for (int i = 0; i < tracks.length; i++) if (tracks[i] != null) tracks[i].reset(new RobotState(), 0);
    }

    /** Adds one guess factor to the running statistics. */
    public static void recordGuessFactor(double gf) {
        fractionCount++;
        fractionSum += gf;
        fractionSumSq += gf * gf;
        // |gf| 0.37 goes to bucket 3. Values of 0.9 or more, including exactly 1.0, are clamped
        // into bucket 9.
        fractionHistogram[Math.min(9, (int) (Math.abs(gf) * 10))]++;
    }

    /** True when the two paths start out in opposing directions. */
    private static boolean isReversal(Path previous, Path current) {
        // The probe step is at most 10 and must exist in both paths. Paths with fewer than two
        // points never count as reversals.
        int probe = Math.min(10, Math.min(previous.count(), current.count()) - 1);
        if (probe < 1) return false;
        double px = previous.xAt(probe) - previous.xAt(0), py = previous.yAt(probe) - previous.yAt(0);
        double cx = current.xAt(probe) - current.xAt(0), cy = current.yAt(probe) - current.yAt(0);
        // A negative dot product means the two displacements are more than 90 degrees apart. For
        // example, (10,0) against (-5,3) gives -50.
        return px * cx + py * cy < 0;
    }

    /**
     * Buckets cover gaps of 0–1, 2–3, 4–7, 8–15, 16–31 and 32 or more turns.
     */
    private static int ageBucket(long gap) {
        if (gap <= 1) return 0;
        if (gap <= 3) return 1;
        if (gap <= 7) return 2;
        if (gap <= 15) return 3;
        if (gap <= 31) return 4;
        return 5;
    }

    /** Latest step at which some wave has not yet passed the path, as a ten-step band;
     *  7 when a wave is still in flight at the path's end. */
    private static int horizonBucket(List<fnh.a.e.aim.Candidate> waves, Path path) {
        if (waves.isEmpty()) return 0;
        int reach = 0;
        for (fnh.a.e.aim.Candidate wave : waves) {
            int j;
            // For each wave, j stops at the first step where the wave's reach exceeds the distance
            // to that point plus the tolerance. If that never happens, j ends at count.
            for (j = 1; j < path.count(); j++) {
                double range = Math.hypot(path.xAt(j) - wave.originX(), path.yAt(j) - wave.originY());
                if (wave.distanceAt(path.startTime() + j) > range + StopCondition.diagonal) break;
            }
            reach = Math.max(reach, j);
        }
        // Reach 25 gives 1 + min(5, 24/10), which is band 3. The formula tops out at band 6. Band
        // 7 is used only when some wave outlasts the whole path.
        return reach >= path.count() ? 7 : 1 + Math.min(5, (reach - 1) / 10);
    }

    /** Grades the remembered paths against the current state for survival and drift, then
     *  remembers this turn's path. */
    private static void recordTrack(RobotState world, Path wave, boolean hold) {
        // The same time-modulo indexing places the path written below.
        int slot = (int) (world.time % tracks.length);
        for (int k = 1; k <= MAX_HORIZON; k++) {
            // Java's % can be negative, so the index is folded back into range. At time 3 and age
            // 5 the slot is (-2 + 64) % 64, which is 62.
            int mature = (int) (((world.time - k) % tracks.length + tracks.length) % tracks.length);
            Path earlier = tracks[mature];
            if (earlier == null || earlier.count() == 0) continue;
            // Skips a slot whose path did not start exactly k turns ago. That covers content from
            // an older lap of the ring and slots skipped over by missing turns.
            if (earlier.startTime() + k != world.time) continue;
            int index = earlier.indexOfTime(world.time);
            if (index <= 0 || index >= earlier.count()) continue; // the remembered path does not cover now
            if (survivalValid[mature] && !earlier.stateAt(index, emptyState).equalsState(world))
                survivalValid[mature] = false;
            // Each comparison is filed under the hold setting in force when the path was chosen,
            // not the current one.
            int series = holdFlags[mature] ? 1 : 0;
            survivalTotals[series][k]++;
            if (survivalValid[mature]) survivalHits[series][k]++;
        }
        for (int i = 0; i < DRIFT_HORIZONS.length; i++) {
            int mature = (int) (((world.time - DRIFT_HORIZONS[i]) % tracks.length + tracks.length) % tracks.length);
            Path earlier = tracks[mature];
            if (earlier == null || earlier.count() == 0) continue;
            int index = earlier.indexOfTime(world.time);
            if (index <= 0 || index >= earlier.count()) continue;
            // Drift is measured only at the exact listed ages, using positions only. It ignores
            // whether the path had already diverged in survival terms.
            if (earlier.startTime() + DRIFT_HORIZONS[i] == world.time) {
                driftSum[i] += Math.hypot(earlier.xAt(index) - world.x, earlier.yAt(index) - world.y);
                driftCount[i]++;
            }
        }
        // The path is copied rather than referenced because the planner refills its pooled Path
        // objects every turn.
        if (tracks[slot] == null) tracks[slot] = new Path(Planner.HORIZON);
        tracks[slot].copyFrom(wave);
        holdFlags[slot] = hold;
        // A freshly stored path starts as matching and is first graded one turn later.
        survivalValid[slot] = true;
    }

    /** Counts each candidate by kind and context, and credits the best fully scored one with its
     *  lead over the runner-up. */
    static void recordValues(Surfer situation, Candidate before, List<Candidate> candidates, int count) {
        // Skipped unless the move.valueStats setting is enabled.
        if (!VALUE_STATS) return;
        Candidate winner = null;
        // The winner and runner-up are taken only from fully scored candidates, with the lead
        // credited only when a runner-up exists.
        double win = Double.NEGATIVE_INFINITY, runner = win;
        for (int i = 0; i < count; i++) {
            Candidate candidate = candidates.get(i);
            if (!candidate.eligible) continue;
            if (candidate.distance > win) { runner = win; win = candidate.distance; winner = candidate; }
            else if (candidate.distance > runner) runner = candidate.distance;
        }
        int context = CandidateRanker.contextIndex(situation);
        String regime = BumpFire.bestGain() > 0 ? "+" : "-";
        for (int i = 0; i < count; i++) {
            Candidate candidate = candidates.get(i);
            // The held candidate is always counted as "last", whatever its label.
            String kind = candidate == before ? "last" : kindOf(candidate.label);
            if (kind.equals("glide") || kind.equals("decoy")) kind += regime;
            // Keys combine kind, optional regime sign and context. For example, label "glide left"
            // with a positive gain in context 3 becomes "glide+@3".
            double[] sums = valueStats.computeIfAbsent(kind + "@" + context, unused -> new double[2]);
            sums[0]++;
            // Every candidate is counted, including ones that are not fully scored. Only the
            // winner receives the lead.
            if (candidate == winner && runner > Double.NEGATIVE_INFINITY) sums[1] += win - runner;
        }
    }

    /** The label up to its first space. */
    static String kindOf(String label) {
        int blank = label.indexOf(' ');
        // A label without a space is returned whole; for example, "orbit cw" gives "orbit".
        return blank < 0 ? label : label.substring(0, blank);
    }

    /** One-line report of all counters. */
    static String summary() {
        // Reversals and random outbids are excluded because they overlap the six causes.
        long switches = expiredSwitches + ineligibleSwitches + newWaveSwitches + waveGoneSwitches
                + devaluedSwitches + outbidSwitches;
        StringBuilder line = new StringBuilder(String.format(
                "Plan stats: switches %d (expired %d, ineligible %d, new wave %d, wave gone %d, devalued %d, outbid %d [random %d, mean gap %.3f]), reversals %d; lifetime",
                switches, expiredSwitches, ineligibleSwitches, newWaveSwitches, waveGoneSwitches, devaluedSwitches,
                outbidSwitches, randomOutbids, outbidSwitches == 0 ? 0.0 : gapSum / outbidSwitches, reversals));
        for (long bucket : gapHistogram) line.append(' ').append(bucket);
        line.append("; horizon need");
        for (long bucket : horizonNeed) line.append(' ').append(bucket);
        line.append("; drift");
        for (int i = 0; i < DRIFT_HORIZONS.length; i++) line.append(String.format(" %d:%.1f", DRIFT_HORIZONS[i], driftCount[i] == 0 ? 0.0 : driftSum[i] / driftCount[i]));
        for (int series = 0; series < 2; series++) {
            line.append(series == 0 ? "; survival normal" : "; survival hold");
            double area = 0;
            for (int turn = 1; turn <= MAX_HORIZON; turn++) {
                // Ages that have no samples print as 0 and add nothing to the area.
                double rate = survivalTotals[series][turn] == 0 ? 0 : (double) survivalHits[series][turn] / survivalTotals[series][turn];
                // The area is the sum of rates over every age from 1 to MAX_HORIZON, not just the
                // ages printed.
                area += rate;
                if (turn <= 3 || turn == 5 || turn == 7 || turn == 10 || turn == 14 || turn == 20 || turn == 30 || turn == 45 || turn == MAX_HORIZON)
                    line.append(String.format(" %d:%.3f", turn, rate));
            }
            // n is the number of comparisons made at age 1.
            line.append(String.format(" n %d area %.2f", survivalTotals[series][1], area));
        }
        double mean = fractionCount == 0 ? 0.0 : fractionSum / fractionCount;
        line.append(String.format("; gf %d mean %.3f sd %.3f |gf| tenths", fractionCount, mean,
            fractionCount == 0 ? 0.0 : Math.sqrt(Math.max(0, fractionSumSq / fractionCount - mean * mean))));
        for (long bucket : fractionHistogram) line.append(' ').append(bucket);
        if (VALUE_STATS) {
            line.append("; values");
            for (Map.Entry<String, double[]> entry : valueStats.entrySet()) {
                double[] sums = entry.getValue();
                // Only the value entries use Locale.ROOT. The other numbers follow the default
                // locale.
                line.append(String.format(Locale.ROOT, " %s:%d/%.2f", entry.getKey(), (long) sums[0], sums[1]));
            }
        }
        return line.toString();
    }

    /** Guess factor samples: count, sum, sum of squares, and |gf| in tenths. */
    static long fractionCount;
    /**
     * These guess factor fields start at zero and accumulate across the whole run; reset leaves
     * them untouched.
     */
    static double fractionSum, fractionSumSq;
    static final long[] fractionHistogram = new long[10];
}
