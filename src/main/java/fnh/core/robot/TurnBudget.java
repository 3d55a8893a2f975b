/*
 * Meters CPU time per turn through one shared instance. The robot calls beginTurn at each turn
 * start and skipTurn on each skipped-turn event, and work code asks canRun or canRunSince whether
 * it still fits. Two controls interact: a nanosecond limit kept between floor and ceiling, and a
 * log-scale work level that shrinks the allowed time while it is below zero. Statistics build up
 * per round and are logged and cleared by a permanent round listener.
 */
package fnh.core.robot;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;

// Per-turn CPU time budget. The turn limit backs off on skipped turns and climbs back on clean
// ones; a work level drops with every skip and recovers over clean turns.
public final class TurnBudget {

    // Allows a turn limit above the 2800000 ns default cap.
    static final boolean overRobocode = ExperimentSwitches.getBoolean("cpu.overRobocodeS", false);
    // Busy-waits the rest of the turn budget instead of idling.
    public static final boolean fillIdle = ExperimentSwitches.getBoolean("cpu.fill", false);
    // Turn limit ceiling in nanoseconds.
    public static final long turnLimitNanos = clampLimit((long) (ExperimentSwitches.getDouble("cpu.turnLimitMicros", 2800.0) * 1000.0), overRobocode);

    // Lowest value the limit backs off to.
    static final long turnCap = Math.min(turnLimitNanos, 1_000_000L);

    // Lowest work level skips can push down to.
    static final double minLevel = ExperimentSwitches.getDouble("cpu.minLevel", 0.1);

    /**
     * Static fields initialise in order, so this is created after the settings fields it reads and
     * before the static block, whose lambda therefore sees a non-null instance.
     */
    private static final TurnBudget INSTANCE = new TurnBudget(turnLimitNanos, turnCap);

    static {
        // Statistics are logged and reset at every round end
        RoundListeners.addPermanentListener(end -> INSTANCE.resetStats());
    }

    private final long ceiling;
    private final long floor;
    /**
     * Moves between floor and ceiling: it drops to 75% on a turn's first skip and climbs 1000 ns
     * per clean turn. Climbing from a 1 ms floor to a 2.8 ms ceiling takes 1800 clean turns.
     */
    private double limit;
    private long turnStart = -1;
    private boolean skipped;
    // Work level as a log value: 0 is full work, negative values are throttled.
    private double level;

    // Clean turns since the last skip; they speed up the level's recovery.
    private long calmTurns;

    // Decaying skip and turn weights for the mean skip share, and the summed work level.
    private double skipWeight;
    private double turnWeight;
    private double workSum;

    // Decaying peak of recorded costs.
    private double peakCost;

    // Set on the first skip, never cleared.
    private boolean skippedThisTurn;

    // Statistics since the last reset.
    private long skipTotal;
    private long backoffs;
    private double lowestLimit;
    private long belowCeiling;
    private long turnCount;

    /**
     * Without systemBudget the proposal is capped at 2,800,000 ns: 3,500,000 becomes 2,800,000,
     * while 2,000,000 stays.
     */
    static long clampLimit(long proposedLimitNanos, boolean systemBudget) {
        return systemBudget ? proposedLimitNanos : Math.min(2800000, proposedLimitNanos);
    }

    public TurnBudget(long ceilingNanos, long floorNanos) {
        ceiling = ceilingNanos;
        floor = floorNanos;
        limit = ceilingNanos;
        lowestLimit = ceilingNanos;
    }

    public static TurnBudget getInstance() {
        return INSTANCE;
    }

    // New turn: after a clean previous turn the limit climbs by 1 us up to the ceiling, and the
    // work level recovers faster the longer no skip has happened.
    public void beginTurn(long nanoTime) {
        // turnStart is -1 before the first call, so the first turn neither climbs nor recovers.
        if (turnStart >= 0 && !skipped) {
            limit = Math.min(ceiling, limit + 1000);
        }
        if (turnStart >= 0) {
            // Uses calmTurns before this turn's increment, so 100 calm turns double the step. One
            // skip's 0.05 drop takes about 19 turns to recover at the base rate.
            level = Math.min(0, level + recoveryRate() * (1 + calmTurns / 100.0));
            if (!skipped) {
                calmTurns++;
            }
        }
        skipWeight *= 0.99;
        // Weights decay by 0.99 per turn. If every turn has one skip, they settle at 100 and 200
        // and the mean share is 0.5.
        turnWeight = turnWeight * 0.99 + 1;
        workSum += getWorkLevel();
        skipped = false;
        turnStart = nanoTime;
        turnCount++;
        if (limit < ceiling) {
            belowCeiling++;
        }
    }

    // A skipped turn lowers the work level, not below minLevel. Only the first skip of a turn
    // backs the limit off to 75%, not below the floor.
    public void skipTurn() {
        skippedThisTurn = true;
        skipTotal++;
        skipWeight += 1;
        turnWeight += 1;
        // With the default minLevel of 0.1 the floor is log(0.1), about -2.30, which 47 skips
        // reach from 0.
        level = Math.max(Math.log(minLevel), level - 0.05);
        calmTurns = 0;
        if (skipped) {
            return;
        }
        skipped = true;
        limit = Math.max(floor, limit * 0.75);
        lowestLimit = Math.min(lowestLimit, limit);
        backoffs++;
    }

    public void recordCost(long costNanos) {
        // A higher cost replaces the peak; otherwise the peak decays 5% per call, so 1,000,000 ns
        // followed by a cost of 0 gives 950,000.
        peakCost = Math.max(costNanos, peakCost * 0.95);
    }

    public long getPeakCost() {
        return (long) peakCost;
    }

    public boolean hasSkipped() {
        // Reports whether a skip happened at any point since the instance was created, across
        // rounds.
        return skippedThisTurn;
    }

    // Share of skips among turns and skips.
    public double getSkipRate() {
        return turnCount + skipTotal == 0 ? 0 : (double) skipTotal / (turnCount + skipTotal);
    }

    public long getSkipTotal() {
        return skipTotal;
    }

    // Decaying average skip share of recent turns.
    public double getMeanSkipShare() {
        return turnWeight == 0 ? 0 : skipWeight / turnWeight;
    }

    // Level recovery per turn, 1/380.
    static double recoveryRate() {
        return 0.002631578947368422;
    }

    public double getWorkLevel() {
        return Math.exp(level);
    }

    public boolean isBackedOff() {
        return level < 0;
    }

    public double getWorkScale() {
        return getWorkLevel();
    }

    // The limit, further scaled down by the work level while throttled.
    private double effectiveLimit() {
        // At the lowest level of 0.1, a 2.8 ms ceiling gives 0.28 ms, which is below the floor
        // that limit itself keeps to.
        return level < 0 ? Math.min(limit, ceiling * getWorkLevel()) : limit;
    }

    // Whether work fits in the current turn, with a safety reserve added to the elapsed time.
    public boolean canRun(long nanoTime, double safetyNanos) {
        // Everything passes before the first beginTurn. With an effective limit of 2.1 ms, 1.9 ms
        // elapsed plus a 0.3 ms reserve makes 2.2 ms, so this returns false.
        return turnStart < 0 || nanoTime - turnStart + safetyNanos <= effectiveLimit();
    }

    // Like canRun, measured from startNanos; a negative start always passes.
    public boolean canRunSince(long startNanos, long nanoTime, double safetyNanos) {
        return startNanos < 0 || nanoTime - startNanos + safetyNanos <= effectiveLimit();
    }

    // Busy-waits until the turn limit is used up.
    public void spinWait() {
        if (fillIdle && turnStart >= 0) {
            // The spin target uses limit, not the throttled effectiveLimit. The local workSum
            // shadows the field, so statistics are untouched.
            long dynamicT = turnStart + (long) limit;
            double workSum = 0;
            while (System.nanoTime() < dynamicT) {
                workSum += Math.sqrt(workSum + 1);

            }
            if (workSum < 0) {
                Logger.getInstance().debug("unreachable");   // consumes the result against dead-code elimination of the JIT
            }
        }
    }

    String describe() {
        // The mean work level shows 1 when no turns have been counted.
        return String.format("Turn budget: limit %.2f ms (ceiling %.2f, lowest %.2f), %d skipped-turn events, %d backoffs, %d of %d turns below the ceiling; skip rate %.3f, work level %.2f (mean %.2f)",
                limit / 1e6, ceiling / 1e6, lowestLimit / 1e6,
                skipTotal, backoffs, belowCeiling, turnCount, getMeanSkipShare(), getWorkLevel(), turnCount == 0 ? 1 : workSum / turnCount);
    }

    // Logs the statistics when verbose and resets them.
    private void resetStats() {
        if (Logger.verbose) {
            Logger.getInstance().debug(describe());
        }
        turnCount = 0;
        belowCeiling = 0;
        backoffs = 0;
        skipTotal = 0;
        workSum = 0;
        // Only statistics reset. limit, level, calmTurns, the decaying weights and peakCost carry
        // into the next round, and lowestLimit restarts from the current limit.
        lowestLimit = limit;
    }

}
