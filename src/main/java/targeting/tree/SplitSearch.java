package targeting.tree;

import java.util.List;

/**
 * Resumable scoring state, so the search can stop when the budget runs out and continue later.
 */
final class SplitSearch {
  final List samples;
  double totalSum;
  // set once the baseline predictions of all samples have been summed
  boolean removalDone;
  int splitIndex, sampleIndex;
  double partialSum;
  double bestScore;
  int bestIndex;
  int candidateCount;
  final SplitTree tree;

  SplitSearch(SplitTree tree, List samples) {
    this.tree = tree;
    // Starting at minImprovement means only a candidate that beats it sets bestIndex.
    this.bestScore = tree.options.minImprovement();
    this.bestIndex = -1;
    this.samples = samples;
  }  
}
