/*
 * Builds and edits query vectors for the split tree, using the feature list and dimension indices
 * it is given at construction. bind must supply the tree and tracker before features or any query
 * runs, which isReady checks. features evaluates every dimension, then marks the vector as taken
 * at the moment of firing. Both queries overwrite the time dimension before asking the tree.
 */
package aim.gun;

import fnh.target.point.feature.Feature;
import fnh.target.point.grid.VisitGrid;
import fnh.a.tracking.EnemyTracker;
import fnh.a.tracking.Wave;
import targeting.tree.SplitTree;

/** Turns wave pairs into query points for the tree and queries it. */
public final class TreeFeatureBuilder {
    private final Feature[] dimensions;
    private final int timeIndex;
    private final int timeSinceFireDim;
    private final int powerIndex;

    private SplitTree tree;
    private EnemyTracker state;

    TreeFeatureBuilder(Feature[] dimensions, int timeIndex, int timeSinceFireDim, int powerIndex) {
        this.dimensions = dimensions;
        this.timeIndex = timeIndex;
        this.timeSinceFireDim = timeSinceFireDim;
        this.powerIndex = powerIndex;
    }

    /**
     * Writes into the caller's array, so both queries leave the passed vector changed.
     */
    private void setTime(double[] coordinates, int atTime) {
        coordinates[timeIndex] = atTime;
    }

    void bind(SplitTree tree, EnemyTracker state) {
        this.tree = tree;
        this.state = state;
    }

    /** Whether the builder has its tree and state yet. */
    public boolean isReady() {
        return tree != null && state != null;
    }

    /** A copy of the coordinates as at the moment of firing with the given power. */
    double[] withFirePower(double[] coordinates, double lastFirePower) {
        // Cloning leaves the input, such as the model's last learned vector, untouched while time
        // since fire becomes 0 and power is replaced.
        double[] fired = coordinates.clone();
        fired[timeSinceFireDim] = 0.0;
        fired[powerIndex] = lastFirePower;
        return fired;
    }

    public double[] features(Wave wave, Wave children, double firePower) {
        double[] coordinates = new double[dimensions.length];
        for (int i = 0; i < dimensions.length; ++i) {
            // The child wave stands in for both the child and the current wave.
            coordinates[i] = dimensions[i].evaluate(state, wave, children, children);
        }
        return withFirePower(coordinates, firePower);
    }

    VisitGrid queryTree(double[] coordinates, int transitTime) {
        setTime(coordinates, transitTime);
        // The tree was built with a VisitGrid factory, so its estimates are cast back to
        // VisitGrid.
        return (VisitGrid) tree.estimate(coordinates);
    }

    public VisitGrid queryTreeSample(double[] coordinates, int transitTime) {
        setTime(coordinates, transitTime);
        return (VisitGrid) tree.estimateQuiet(coordinates);
    }

}
