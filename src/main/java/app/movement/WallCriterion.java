package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

/**
 * Safety criterion scoring a candidate by the negated total distance of its trail, scaled by a
 * configurable weight.
 */
public final class WallCriterion implements SafetyStrategy {

    /** Weight of this criterion's score. */
    static final double WEIGHT = ExperimentSwitches.getDouble("move.wallWeight", 1);

    @Override
    public String name() {
        return "wall";
    }

    @Override
    public double score(Candidate c, MovePlanner b) {
        // Longer trails score lower. With a weight of 0 this criterion has no effect.
        return -WEIGHT * c.wave.getTotalDistance();
    }
}
