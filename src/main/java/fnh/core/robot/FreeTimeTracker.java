/*
 * Keeps one shared learned deadline. beginTurn and endTurn bracket each turn's runtime, recordTurn
 * resolves a turn with a measured span, and withinDeadline compares the time since the last
 * beginTurn against the deadline. updateDeadline can only lower the deadline; the 5% step in
 * recordTurn is the only way it rises.
 */
package fnh.core.robot;

import fnh.mega.diagnostics.ExperimentSwitches;

// Learns a per-turn time deadline from measured turn runtimes and tells whether the current
// turn is still within it.
public final class FreeTimeTracker {

    private static final boolean enabled = ExperimentSwitches.getBoolean("cpu.freeTime", true);

    // Fraction of the measured per-turn time taken as the deadline.
    static final double freeTimeShare = ExperimentSwitches.getDouble("cpu.freeTimeShare", 0.6);

    private static final FreeTimeTracker INSTANCE = new FreeTimeTracker();

    private double deadline = Double.POSITIVE_INFINITY; // infinite until a sample has been learned
    private long lastTime;
    private boolean pending;      // the last started turn still awaits its runtime sample
    private long measuredGap;     // runtime reported via endTurn, -1 when none for the current turn

    FreeTimeTracker() {
    }

    public static FreeTimeTracker getInstance() {
        return INSTANCE;
    }

    // Marks a new turn reached at nanoTime. A pending previous turn is learned from as a 32-turn
    // sample, using the runtime reported via endTurn or, without one, the time since the last turn
    // start.
    public void beginTurn(int turnsSinceLastSkip, long nanoTime) {
        if (enabled && pending) {
            updateDeadline(32, measuredGap >= 0 ? measuredGap : nanoTime - lastTime);
        }
        // A turn that begins with zero turns since the last skip is never used as a sample.
        pending = turnsSinceLastSkip > 0;
        measuredGap = -1;
        lastTime = nanoTime;
    }

    // Records the runtime of the current turn, measured from its start.
    public void endTurn(long nanoTime) {
        measuredGap = nanoTime - lastTime;
    }

    // Resolves the pending turn. A span of several turns is learned from directly; a single turn
    // relaxes the deadline by 5% instead, so a deadline learned too low can come up again.
    public void recordTurn(int turnsSinceLastSkip, long turnsIn, long nanosecondsIn) {
        pending = false;
        if (!enabled || turnsSinceLastSkip == 0) {
            return;
        }
        if (turnsIn > 1) {
            updateDeadline(turnsIn, nanosecondsIn);
        }
        else {
            // An infinite deadline stays infinite.
            deadline *= 1.05;
        }
    }

    // Lowers the deadline to the configured share of the measured time, scaled by 300 / (299 + turns).
    private void updateDeadline(double turnsIn, long nanosecondsIn) {
        // With the default 0.6 share, a 32-turn sample of 1,000,000 ns gives 0.6 * 300 * 1,000,000
        // / 331, about 543,800 ns, while a one-turn sample gives exactly 0.6 of its time.
        deadline = Math.min(deadline, freeTimeShare * 300.0 * nanosecondsIn / (299 + turnsIn));
    }

    // Whether a deadline has been learned.
    public boolean hasDeadline() {
        return deadline < Double.POSITIVE_INFINITY;
    }

    // Whether nanoTime is still within the deadline since the last turn start.
    public boolean withinDeadline(long nanoTime) {
        // Until a sample is learned, or with cpu.freeTime off, the deadline is infinite and this
        // is always true.
        return nanoTime - lastTime < deadline;
    }
}
