/*
 * The tuning of one EnemyAimTree forest: the node prior and kernel, the tree options, and how
 * many trees, cuts and features it uses.
 */
package fnh.a.e.aim;

public record EnemyAimConfig(double defaultPrior, double gridSize, double rootWeight, int minLeaf,
                             int splitBudget, double nodeDepth, int cutCount, int treeCount,
                             int rebalanceEvery, int minimumSplit, int featureCount, int subsetSize) {
}
