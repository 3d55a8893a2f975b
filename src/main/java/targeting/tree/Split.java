/*
 * One candidate cut of one dimension at one threshold, with fresh estimators for the samples below
 * it and at or above it.
 */
package targeting.tree;

final class Split {
  final int dimension;
  final double threshold;
  final Estimator left, right;
  final SplitTree tree;

  Split(SplitTree tree, int dimension, double threshold) {
    this.tree = tree;
    this.left = (Estimator) tree.estimatorFactory.get();
    this.right = (Estimator) tree.estimatorFactory.get();
    this.dimension = dimension;
    this.threshold = threshold;
  }
}
