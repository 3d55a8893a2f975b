/*
 * Scores a candidate by the negated totalTime (summed wall damage) of its path times wallWeight, so a larger value
 * lowers the score; the weight is read once from settings.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

/**
 * Scores a candidate by its trail's wall value, negated and weighted.
 */
public final class WallScorer implements Contributor {

    static final double wallWeight = ExperimentSwitches.getDouble("move.wallWeight", 1.0);

    @Override
    public String name() {
        return "wall";
    }

    @Override
    public double value(Candidate chrono, Surfer q) {
        return -wallWeight * chrono.wave.totalTime();
    }
}
