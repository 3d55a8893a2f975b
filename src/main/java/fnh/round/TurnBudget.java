package fnh.round;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;

/**
 * The execution budget a turn is computed against: the time one turn may take before the host starts
 * skipping turns. The budget shrinks on skipped turns and climbs back while turns run on time, and a
 * separate work level drops on skips and recovers on on-time turns.
 */
public final class TurnBudget {

    /**
     * Must be declared before turnLimit: static fields initialise in order, so turnLimit would
     * otherwise read false.
     */
    static final boolean overRobocodeS = ExperimentSwitches.getBoolean("cpu.overRobocodeS", false);

    /**
     * Switch for filling the rest of each turn's budget with busy work. Off by default.
     */
    public static final boolean fillEnabled = ExperimentSwitches.getBoolean("cpu.fill", false);

    /**
     * The turn execution limit in nanoseconds: the cpu.turnLimitMicros switch (2800 microseconds by
     * default), clamped by {@link #clampLimit}.
     */
    public static final long turnLimit = clampLimit(
            (long) (ExperimentSwitches.getDouble("cpu.turnLimitMicros", 2800.0) * 1000), overRobocodeS);

    /**
     * The floor the budget may come down to: the turn limit, but at most 1 ms.
     */
    static final long minBudget = Math.min(turnLimit, 1_000_000L);

    /**
     * Created after turnLimit and minBudget so it sees their values; with the defaults, the
     * ceiling is 2_800_000 ns and the floor is 1_000_000 ns.
     */
    private static final TurnBudget INSTANCE = new TurnBudget(turnLimit, minBudget);

    static {
        // Log and reset the per-round counters at every round end.
        RoundListeners.addListener(forRound -> INSTANCE.logAndReset());
    }
    
    private final long ceiling;
    private final long floor;
    private double budget;
    private long lastTurnTime = -1;
    private boolean skipped;

    /**
     * Work level (up on time, down on skips) - see {@link #getWorkLevel}. logLevel is ln(level)
     * clamped to <= 0 (never above baseline); streak is consecutive on-time turns and speeds
     * recovery. The two skip counts decay per turn; their ratio is the smoothed skip rate.
     */
    private double logLevel;
    private long streak;
    private double decayedSkips;
    private double decayedTurns;

    /** Sum of the work level over this round's turns, for the mean in the summary. */
    private double workSum;
    
    /** Decaying maximum of measured turn time in nanoseconds. */
    private double peakNanos;

    /** Skipped-turn events observed this round. */
    private long skippedEvents;
    private long backoffs;
    private double lowestBudget;
    private long turnsBelowCeiling;
    private long totalTurns;

    /**
     * e.g. a request of 5000 microseconds is 5_000_000 ns and is cut to 2_800_000 unless
     * overRobocodeS is true.
     */
    static long clampLimit(long requested, boolean overRobocodeS) {
        // The limit is capped at 2.8 ms unless running over RobocodeS.
        return overRobocodeS ? requested : Math.min(2_800_000L, requested);
    }

    /**
     * Budget and lowestBudget start at the ceiling; floor only bounds the shrink.
     */
    public TurnBudget(final long ceiling, final long floor) {
        this.ceiling = ceiling;
        this.floor = floor;
        this.budget = ceiling;
        this.lowestBudget = ceiling;
    }

    /** @return The process-wide budget the live robot runs against. */
    public static TurnBudget getInstance() {
        return INSTANCE;
    }

    public void onTurnStart(long turnTimeNanos) {
        // The first mark only records the time. Each later on-time turn raises the budget by 1
        // microsecond, so climbing from 1 ms back to 2.8 ms takes 1800 turns.
        if (lastTurnTime >= 0 && !skipped) {
            budget = Math.min(ceiling, budget + 1_000);
        }
        if (lastTurnTime >= 0) {
            // Recover the work level each turn, faster the longer the streak of on-time turns.
            logLevel = Math.min(0.0, logLevel + recoveryRate() * (1.0 + streak / 100.0));
            // Recovery above runs even after a skipped turn, but the streak grows only on turns
            // without one; a skip had reset it to 0.
            if (!skipped) {
                streak += 1;
            }
        }
        // Per-turn decay of the smoothed skip rate.
        decayedSkips *= 0.99;
        // Converges to 100 with no skips, so the skip rate weighs about the last hundred turns.
        decayedTurns = decayedTurns * 0.99 + 1;
        // Adds the level after this turn's recovery.
        workSum += getWorkLevel();
        // Cleared here so the next skip can shrink the budget again.
        skipped = false;
        lastTurnTime = turnTimeNanos;
        totalTurns += 1;
        if (budget < ceiling) {
            turnsBelowCeiling += 1;
        }
    }

    /**
     * Each call counts toward the skip rate and the work level; skipped is cleared only by
     * onTurnStart.
     */
    public void onSkippedTurn() {
        skippedEvents += 1;
        // Count the skip and lower the work level, down to a floor of 0.1.
        decayedSkips += 1;
        decayedTurns += 1;
        // ln(0.1) / 0.05 is about 46, so 46 skips from baseline reach the floor.
        logLevel = Math.max(Math.log(0.1), logLevel - 0.05);
        streak = 0;
        // The budget shrinks at most once per turn.
        if (skipped) {
            return;
        }
        skipped = true;
        // e.g. 2.8 ms becomes 2.1, then 1.575, then 1.18, then the 1.0 floor over four turns with
        // skips.
        budget = Math.max(floor, budget * 0.75); // shrink to 75%
        lowestBudget = Math.min(lowestBudget, budget);
        backoffs += 1;
    }

    /** Records a measured turn time in nanoseconds into the decaying peak. */
    public void recordTurnTime(long nanos) {
        // The peak decays 5% per sample: a peak of 2_000_000 followed by a 500_000 sample becomes
        // 1_900_000.
        peakNanos = Math.max(nanos, peakNanos * 0.95);
    }
    
    /** @return The per-turn recovery step of the log work level. */
    static double recoveryRate() {
        // Equals 0.05 / 19, so without a streak about 19 turns undo one skip's drop of 0.05.
        return 0.002631578947368422;
    }
    
    /**
     * @return The work level, in [0.1, 1.0]: rises on on-time turns, drops on skipped turns, never
     *         above baseline.
     */
    public double getWorkLevel() {
        return Math.exp(logLevel);
    }
    
    /** @return True while the work level is below baseline. */
    public boolean isRecovered() {
        return logLevel < 0.0;
    }
    
    /** @return The current work level. */
    public double getWorkLevelNow() {
        return getWorkLevel();
    }

    /**
     * The budget a fitness query may treat the node as having. While the work level is below 1.0 it
     * caps this turn at level x the ceiling; at baseline it is the running budget.
     */
    private double effectiveBudget() {
        // e.g. a ceiling of 2.8 ms at level 0.5 caps the turn at 1.4 ms, even when the running
        // budget is higher.
        return logLevel < 0.0 ? Math.min(budget, ceiling * getWorkLevel()) : budget;
    }

    /**
     * Whether a path that costs the given predicted nanoseconds fits what the current turn has left:
     * false means refuse the path now. Always true before the first turn mark.
     *
     * @param turnTimeNanos The running turn's clock reading.
     * @param costNanos     The predicted cost, in nanoseconds.
     * @return True when the turn still fits the budget.
     */
    public boolean fitsBudget(long turnTimeNanos, double costNanos) {
        // Time elapsed since the turn mark plus the predicted cost must fit.
        return lastTurnTime < 0 || turnTimeNanos - lastTurnTime + costNanos <= effectiveBudget();
    }

    /**
     * {@link #fitsBudget} measured from a given clock mark instead of the last turn mark.
     *
     * @param markNanos     The clock mark the budget is measured from.
     * @param startedNanos  The clock reading the remaining forecasts start from.
     * @param remainingCost The predicted cost not yet spent, in nanoseconds.
     * @return True when the turn still fits the budget.
     */
    public boolean fitsBudgetFrom(long markNanos, long startedNanos, double remainingCost) {
        // A negative mark means no clock mark yet, so any cost fits.
        return markNanos < 0
                || startedNanos - markNanos + remainingCost <= effectiveBudget();
    }

    /**
     * When the fill switch is on, spins until the budget from the last turn mark is spent.
     */
    public void fillTurnTime() {
        if (!fillEnabled || lastTurnTime < 0) {
            return;
        }
        // Uses the running budget, not the work-level cap from effectiveBudget.
        long deadline = lastTurnTime + (long) budget;
        double sink = 0.0;
        while (System.nanoTime() < deadline) {
            sink += Math.sqrt(sink + 1.0);
        }
        // Reading sink keeps the loop's work from being optimised away. sqrt never makes it
        // negative, so this never logs.
        if (sink < 0.0) {
            Logger.getInstance().debug("unreachable");
        }
    }

    String describe() {
        // The mean reports 1.0 when no turn started this round.
        double meanLevel = totalTurns == 0 ? 1.0 : workSum / totalTurns;
        return String.format("Turn budget: limit %.2f ms (ceiling %.2f, lowest %.2f), %d skipped-turn events, %d backoffs, %d of %d turns below the ceiling; skip rate %.3f, work level %.2f (mean %.2f)",
                budget / 1e6, ceiling / 1e6, lowestBudget / 1e6,
                Long.valueOf(skippedEvents), Long.valueOf(backoffs),
                Long.valueOf(turnsBelowCeiling), Long.valueOf(totalTurns),
                Double.valueOf(getSkipRate()), getWorkLevel(), meanLevel);
    }
    
    /** The smoothed recent skip rate. */
    public double getSkipRate() {
        return decayedTurns == 0 ? 0.0 : decayedSkips / decayedTurns;
    }

    /** @return The decaying peak of turn time in nanoseconds. */
    public long getPeakNanos() {
        return (long) peakNanos;
    }

    /**
     * @return How many skipped-turn events were counted this round.
     */
    public long getSkippedEvents() {
        return skippedEvents;
    }

    /** Fires at each round end: logs the budget summary and resets the per-round counters. */
    private void logAndReset() {
        Logger.getInstance().debug(describe());
        totalTurns = 0;
        turnsBelowCeiling = 0;
        backoffs = 0;
        skippedEvents = 0;
        workSum = 0.0;
        // The next round's lowest starts from the current budget, not the ceiling. Budget, streak,
        // skip rate and peak also carry over.
        lowestBudget = budget;
        // The work level is not reset.
    }
}
