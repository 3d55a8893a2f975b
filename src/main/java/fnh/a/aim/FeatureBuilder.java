/*
 * Turns waves into feature vectors and finds the tree leaf for a vector. Column indices for
 * deltaTime and fire state are fixed at construction. The tree and targeting context arrive later
 * through attach, and features, leafFor and queryLeaf need that to have happened, which isReady
 * reports.
 */
package fnh.a.aim;

import fnh.aim.grid.OccupancyGrid;
import fnh.target.point.feature.Feature;
import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;
import targeting.tree.SplitTree;

public final class FeatureBuilder {

    private final Feature[] features;
    private final int deltaTimeIdx, timeSinceFireIdx;
    private final int lastFirePowerIdx;
    private final int timeSinceVisibleFireIdx, lastVisibleFirePowerIdx;
    private SplitTree tree;
    private Targeting context;

    FeatureBuilder(Feature[] features, int deltaTimeIdx, int timeSinceFireIdx,
                   int lastFirePowerIdx) {
        this.features = features;
        this.deltaTimeIdx = deltaTimeIdx;
        this.timeSinceFireIdx = timeSinceFireIdx;
        this.lastFirePowerIdx = lastFirePowerIdx;
        // Both give -1 when the features lack that name, which switches off the visible-fire
        // update below.
        timeSinceVisibleFireIdx = indexOf(features, "robotTimeSinceVisibleFire");
        lastVisibleFirePowerIdx = indexOf(features, "robotLastVisibleFirePower");
    }

    private static int indexOf(Feature[] features, String name) {
        for (int i = 0; i < features.length; i++) {
            if (features[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void setDeltaTime(double[] point, int deltaTime) {
        point[deltaTimeIdx] = deltaTime;
    }

    void attach(SplitTree tree, Targeting context) {
        this.tree = tree;
        this.context = context;
    }

    public boolean isReady() {
        return tree != null && context != null;
    }

    double[] withFirePower(double[] values, double firePower) {
        return applyFireState(values, firePower, false);
    }

    /**
     * Works on a copy, so the caller's vector is left as it is. The fire counter and power are
     * always reset. With visible set, the visible-fire counter only grows by one; otherwise it
     * restarts at 0 and takes the new power.
     */
    double[] applyFireState(double[] values, double firePower, boolean visible) {
        double[] v = values.clone();
        v[timeSinceFireIdx] = 0;
        v[lastFirePowerIdx] = firePower;
        if (timeSinceVisibleFireIdx >= 0) {
            if (visible) {
                v[timeSinceVisibleFireIdx] += 1;
            } else {
                v[timeSinceVisibleFireIdx] = 0;
                v[lastVisibleFirePowerIdx] = firePower;
            }
        }
        return v;
    }

    public double[] features(Wave aim, Wave target, double firePower) {
        double[] d = new double[features.length];
        for (int i = 0; i < features.length; i++) {
            // The target wave fills both the target and task arguments.
            d[i] = features[i].evaluate(context, aim, target, target);
        }
        return withFirePower(d, firePower);
    }

    /**
     * Writes radius into the deltaTime column of the caller's own array before the lookup, so the
     * array is changed in place; queryLeaf does the same.
     */
    OccupancyGrid leafFor(double[] features, int radius) {
        setDeltaTime(features, radius);
        return (OccupancyGrid) tree.estimate(features);
    }

    public OccupancyGrid queryLeaf(double[] features, int deltaTime) {
        setDeltaTime(features, deltaTime);
        return (OccupancyGrid) tree.estimateQuiet(features);
    }
}
