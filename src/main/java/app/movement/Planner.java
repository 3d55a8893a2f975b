/*
 * Picks a movement plan each turn by simulating and scoring candidates, with hysteresis that
 * favors the plan already held. choose first advances the held plan, then asks every generator for
 * candidates and ranks them. It simulates up to 32 of them into pooled paths and sums the cheap
 * terms. When any term is expensive, a second, time-budgeted pass adds those terms for the best
 * candidates, and only those become eligible. The held plan survives unless its score falls more
 * than the margin below the best. Otherwise a random pick is made among the tied best, and
 * PlanStats and SurfStats are fed either way. draw, nearest, explain and findSameKind read the
 * pool left by the last choose call.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.core.robot.TurnBudget;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each turn gathers candidate plans from the generators, scores them as the sum of the terms, and
 * keeps the held plan unless another candidate beats it by more than the switch margin.
 */
public final class Planner {
    /** Number of steps each candidate path is simulated. */
    public static final int HORIZON = ExperimentSwitches.getInt("move.horizon", 60);
    /** A new plan must beat the current one by this much to replace it. */
    public static final double SWITCH_MARGIN = ExperimentSwitches.getDouble("move.switchMargin", 0.05);
    private final List<CandidateGenerator> features;
    /**
     * Each candidate's dangers array is indexed in the same order as terms.
     */
    private final List<Contributor> terms;
    /** One reusable path per candidate slot. */
    private final Path[] tracks = new Path[32];
    private int trackCursor;
    /** This turn's candidates, the held plan first. */
    private final List<Candidate> candidates = new ArrayList<>(32);
    /** Best-scoring switch targets of this turn. */
    private final List<Candidate> eligible = new ArrayList<>(32);
    /**
     * Null until the first choice, and it stays null if nothing eligible is ever found.
     */
    private Candidate current;
    /** Scratch list that orders the candidates for the expensive pass. */
    private final List<Candidate> explanationScratch = new ArrayList<>(32);
    /** Most candidates given the expensive terms in one turn. */
    static final int MAX_EXPENSIVE = ExperimentSwitches.getInt("move.maxExpensive", 32);
    /** Turn time budget. */
    private TurnBudget budget = TurnBudget.getInstance();
    /** Smoothed cost of scoring one candidate's expensive terms, in nanoseconds. */
    private static double expensiveCost;
    /** Turns that ran the expensive pass. */
    private static long expensiveRuns;
    /** Diagnostic counters. */
    static final PlannerCounters STATS = new PlannerCounters();

    /**
     * A per-instance margin, with PlanStats filing turns whose margin exceeds SWITCH_MARGIN under
     * the hold series.
     */
    private double switchMargin;

    public Planner(List<CandidateGenerator> features, List<Contributor> terms) {
        this.features = features;
        this.terms = terms;
        this.switchMargin = SWITCH_MARGIN;
        for (int i = 0; i < tracks.length; i++) tracks[i] = new Path(HORIZON);
    }

    public void setSwitchMargin(double margin) { this.switchMargin = margin; }

    public Candidate getCurrent() { return current; }

    public List<Candidate> getCandidates() {
        // The view stops at 32, the most candidates that receive a path in one turn.
        return candidates.size() <= 32
            ? candidates : candidates.subList(0, 32);
    }

    /** Choose a plan for this turn and return it. */
    public Candidate choose(Surfer situation) {
        // This runs first so the new-wave and gone-wave flags describe this turn when recordSwitch
        // reads them.
        PlanStats.trackCandidates(situation.waves);
        Candidate previous = current;
        // Advance the held plan to this turn before scoring.
        if (previous != null) previous.segment = previous.plan.skipDone(previous.segment, situation.me);

        // Held plan first, then this turn's fresh candidates.
        candidates.clear();
        // Rewinding the cursor hands out the same pooled paths again.
        trackCursor = 0;
        if (previous != null) candidates.add(previous);
        for (CandidateGenerator f : features) f.generate(situation, candidates);
        // Ranking decides which 32 get simulated and, on a tight budget, which are cut first.
        CandidateRanker.rank(situation, previous, candidates, budget.isBackedOff());

        // Expensive terms, if any, are deferred to a second pass over the best candidates.
        boolean expensive = false;
        // A single expensive term switches the whole turn to two-pass scoring.
        for (Contributor term : terms) expensive |= term.isExpensive();

        // Sweep: simulate each path, then score the cheap terms.
        double bestSoFar = Double.NEGATIVE_INFINITY;
        int limit = Math.min(candidates.size(), 32);
        boolean budgeted = budget.isBackedOff();
        long sweepStart = budgeted ? System.nanoTime() : 0;
        for (int i = 0; i < limit; i++) {
            // On a tight budget, drop the rest once the mean cost per candidate no longer fits.
            if (budgeted && i >= 3) {
                long now = System.nanoTime();
                long elapsed = now - sweepStart;
                double mean = (double) elapsed / i;
                if (!budget.canRun(now, mean + budget.getPeakCost())) {
                    STATS.skipped += limit - i;
                    STATS.skipTicks += 1;
                    candidates.subList(i, candidates.size()).clear();
                    limit = i;
                    break;
                }
            }
            Candidate c = candidates.get(i);
            c.segment = c.plan.skipDone(c.segment, situation.me);
            // Each simulated candidate takes the next pooled path; at most 32 are taken, matching
            // limit.
            c.wave = tracks[trackCursor++];
            c.plan.simulate(situation.me, c.segment, HORIZON, situation.field, c.wave);
            STATS.expensiveTerms += c.wave.count() - 1;

            c.distance = 0;
            // Reallocated only when the number of terms changes.
            if (c.dangers == null || c.dangers.length != terms.size()) c.dangers = new double[terms.size()];
            for (int i2 = 0; i2 < terms.size(); i2++) {
                Contributor term = terms.get(i2);
                // Zeroed first so expensive terms read 0 until the second pass fills them.
                c.dangers[i2] = 0;
                if (!expensive || !term.isExpensive()) {
                    c.dangers[i2] = term.value(c, situation);
                    c.distance += c.dangers[i2];
                }
            }
            // In two-pass mode nothing is eligible yet, so only candidates that reach the
            // expensive pass can be chosen.
            c.eligible = !expensive;
            // In two-pass mode this cheap-only best is replaced by scoreExpensive's result.
            bestSoFar = Math.max(bestSoFar, c.distance);
        }
        STATS.ticks += 1;
        STATS.candidates += limit;

        // Resume: the expensive terms for the survivors.
        if (expensive) bestSoFar = scoreExpensive(situation, previous, limit);

        PlanStats.recordValues(situation, previous, candidates, limit);

        // For example, a held score of 0.90 against a best of 0.93 with margin 0.05 holds, because
        // 0.90 ≥ 0.88. A best of 0.97 breaks the hold. The held plan must also be fully scored and
        // still have segments left.
        boolean hysteresis = previous != null && previous.eligible && previous.hasMoreSegments()
            && previous.distance >= bestSoFar - switchMargin;
        if (hysteresis) {
            SurfStats.tally(terms, candidates, limit, current, true);
            // Passing the held plan as both sides records no switch but still updates the score
            // and track history.
            PlanStats.recordSwitch(situation, previous, previous, bestSoFar, switchMargin);
            return current;                                       // hysteresis: hold the plan
        }

        // Collect every fully scored candidate tied with the best score and pick one at random.
        eligible.clear();
        for (int i = 0; i < limit; i++) {
            Candidate c = candidates.get(i);
            if (c == previous) continue;
            // The 1e-6 slack treats near-equal floating scores as ties. The held plan is never a
            // target here.
            if (c.eligible && c.distance >= bestSoFar - 1e-6) eligible.add(c);
        }
        // With no eligible target the previous plan is kept, even when it is null or expired.
        Candidate next = eligible.isEmpty() ? previous
            : eligible.get(situation.random.nextInt(eligible.size()));

        if (next != previous) {
            STATS.switches += 1;
            // Count switches that abandon a plan with segments still left.
            if (previous != null && previous.hasMoreSegments()) STATS.reversals += 1;
        }
        PlanStats.recordSwitch(situation, previous, next, bestSoFar, switchMargin);
        current = next;
        // Tallied after current is updated so the chosen plan is the one credited.
        SurfStats.tally(terms, candidates, limit, current, false);
        return current;
    }

    /** Expensive pass over the first limit candidates in descending cheap score, the held plan
     *  first, capped in count and in measured time; returns the best full score. */
    private double scoreExpensive(Surfer situation, Candidate previous, int limit) {
        explanationScratch.clear();
        for (int i = 0; i < limit; i++) explanationScratch.add(candidates.get(i));
        explanationScratch.sort((a, b) -> Double.compare(b.distance, a.distance));
        // The held plan is moved to the front so it gets full scores whenever any candidate does,
        // which keeps hysteresis possible.
        if (previous != null && explanationScratch.remove(previous)) explanationScratch.add(0, previous);
        long start = System.nanoTime();
        double bestFull = Double.NEGATIVE_INFINITY;
        int targets = 0;
        for (Candidate c : explanationScratch) {
            // Candidates beyond MAX_EXPENSIVE keep cheap scores and stay ineligible.
            if (targets >= MAX_EXPENSIVE) { STATS.capped += 1; break; }
            // Two run unchecked, then each must fit the budget at the expected cost.
            if (targets >= 2) {
                long now = System.nanoTime();
                long elapsed = now - start;
                // The smoothed cost is a floor, so a quick first two candidates cannot understate
                // the cost of the rest.
                double mean = Math.max(expensiveCost, (double) elapsed / targets);
                if (!budget.canRun(now, mean + budget.getPeakCost())) {
                    STATS.overBudget += 1;
                    break; // out of time: the rest keep their cheap scores
                }
            }
            for (int i2 = 0; i2 < terms.size(); i2++) {
                Contributor term = terms.get(i2);
                if (term.isExpensive()) {
                    c.dangers[i2] = term.value(c, situation);
                    c.distance += c.dangers[i2];
                }
            }
            // Now fully scored, so eligible for hysteresis and for the tie pick.
            c.eligible = true;
            bestFull = Math.max(bestFull, c.distance);
            targets++;
        }
        long elapsed = System.nanoTime() - start;
        if (targets > 0) {
            double measured = (double) elapsed / targets;
            // The first run adopts the measurement, later runs smooth it.
            expensiveCost = expensiveRuns == 0 ? measured : 0.95 * expensiveCost + 0.05 * measured;
        }
        expensiveRuns += 1;
        STATS.expensiveTicks += 1;
        STATS.expensiveCandidates += targets;
        STATS.worstNanos = Math.max(STATS.worstNanos, elapsed);
        return bestFull;
    }

    /**
     * Draws the other candidates' paths in translucent grey, the current plan from {@code step} on,
     * and the two given candidates in white from {@code step} on.
     */
    public void draw(Graphics2D g, long step, boolean pathGroups, boolean paths,
                     Candidate other, Candidate thrall) {
        if (pathGroups) {
            // Alpha 60 keeps the crowd of rejected paths faint.
            g.setColor(new Color(160, 160, 160, 60));
            int limit = Math.min(candidates.size(), 32);
            for (int i = 0; i < limit; i++) {
                Candidate c = candidates.get(i);
                if (c == current || c == other || c == thrall) continue; // these are drawn separately
                // Rejected paths are drawn whole, from step 0.
                if (c.wave != null) c.wave.drawSegment(g, 0, c.wave.count());
            }
        }
        if (paths && current != null && current.wave != null) {
            // The start index is clamped at 0, so the plan is drawn from its first step when step
            // does not map inside it.
            int from = Math.max(0, current.wave.indexOfTime(step));
            current.wave.drawGroups(g, from);
        }

        g.setColor(Color.WHITE);
        // Drawn last, in white, so these two sit on top of the grey paths.
        for (Candidate branch : new Candidate[] {other, thrall}) {
            if (branch != null && branch.wave != null) branch.wave.drawSegment(g, Math.max(0, branch.wave.indexOfTime(step)), branch.wave.count());
        }
    }

    /** The pool's counterpart of the given candidate: itself if present, otherwise the only one
     *  with the same label. A {@code random} candidate matches only itself. */
    public Candidate findSameKind(Candidate wanted) {
        // "random" labels are not treated as unique kinds, so only the identical object counts.
        if (wanted.label.equals("random")) {
            for (Candidate c : getCandidates()) if (c == wanted) return c;
            return null;
        }
        Candidate found = null;
        int count = 0;
        for (Candidate c : getCandidates()) {
            if (c == wanted) return c;
            if (c.label.equals(wanted.label)) { found = c; count++; }
        }
        return count == 1 ? found : null; // none or several: no match
    }

    /** Status line for the on-screen debug view. */
    public String describe() {
        if (current == null) return "no plan";
        return String.format(Locale.ROOT, "plan %s · %s · score %.2f · %d candidates",
            current.label, current.plan.describe(current.segment), current.distance, getCandidates().size());
    }

    /** The candidate whose path, from simulation step {@code step} on, passes nearest the point
     *  within {@code maxDist}; an exact tie goes to the current plan. */
    public Candidate nearest(double x, double y, long step, double maxDist) {
        Candidate best = null;
        // Comparing squared distances avoids square roots, and starting from maxDist² excludes
        // every point farther away.
        double bestD2 = maxDist * maxDist;
        for (Candidate c : getCandidates()) {
            if (c.wave == null) continue;
            for (int i = Math.max(0, c.wave.indexOfTime(step)); i < c.wave.count(); i++) {
                double d2 = (c.wave.xAt(i) - x) * (c.wave.xAt(i) - x) + (c.wave.yAt(i) - y) * (c.wave.yAt(i) - y);
                // Equal distance replaces the best only for the current plan, which is how an
                // exact tie goes to it.
                if (d2 < bestD2 || (d2 == bestD2 && c == current)) { bestD2 = d2; best = c; }
            }
        }
        return best;
    }

    /** Why this candidate scored what it did: its plan, its score, then its nonzero terms,
     *  next to the winner's when it isn't the winner. */
    public List<String> explain(Candidate c) {
        List<String> lines = new ArrayList<>();
        // The first line marks the winner and names the plan's current segment.
        lines.add(String.format(Locale.ROOT, "%s%s · %s", c == current ? "WINNER " : "", c.label, c.plan.describe(c.segment)));
        lines.add(String.format(Locale.ROOT, "score %+.3f%s%s",
            c.distance, current != null && c != current ? String.format(Locale.ROOT, " (winner %+.3f)", current.distance) : "",
            c.eligible ? "" : " · cheap terms only"));
        if (c.dangers == null) return lines; // never scored: nothing to decompose
        // Term-by-term comparison needs a winner that is a different candidate and has been
        // scored.
        boolean againstWinner = current != null && c != current && current.dangers != null;
        for (int i = 0; i < terms.size() && i < c.dangers.length; i++) {
            double mine = c.dangers[i];
            // NaN marks that no winner value exists, so the skip test depends only on this
            // candidate's own value.
            double winners = againstWinner && i < current.dangers.length ? current.dangers[i] : Double.NaN;
            if (mine == 0 && (Double.isNaN(winners) || winners == 0)) continue; // uninvolved term
            lines.add(againstWinner ? String.format(Locale.ROOT, "  %-14s %+.3f  (winner %+.3f)", terms.get(i).name(), mine, winners)
                : String.format(Locale.ROOT, "  %-14s %+.3f", terms.get(i).name(), mine));
        }
        return lines;
    }
}
