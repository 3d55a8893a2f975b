package targeting.tree;

/**
 * The tree's tuning, read by SplitTree and SplitNode: sample counts that gate searching, splitting
 * and lookups, the split limits, the work cost of each estimator update and prediction, and when
 * inner nodes and leaves are updated.
 */
public record TreeOptions(int minLeafSamples, int maxTrainingSamples, int minSideSamples,
                          int maxSearchSamples, double minImprovement, int maxSplits,
                          int updateCost, int predictCost, boolean updateInnerNodes,
                          int minLookupSamples, boolean updateLeavesEagerly) {
}
