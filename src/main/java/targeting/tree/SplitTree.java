/*
 * Owns the root node, thresholds, estimator factory, options and the Budget shared by all nodes.
 * addSample feeds samples that train estimators and drive split searches; deferSample feeds
 * samples that only update estimators. process spends the budget growing the tree, and estimate
 * returns the estimator for a point. The constructor copies the name and threshold arrays, so
 * later caller edits have no effect.
 */
package targeting.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class SplitTree {
  final String[] dimensionNames;
  final double[][] thresholds;
  final Supplier estimatorFactory;
  final TreeOptions options;
  final Budget budget;
  Consumer logger = (Consumer<String>) s -> { };
  int splitsRemaining, splitCount;
  private SplitNode root;

  public SplitTree(String[] dimensionNames, double[][] thresholds, Supplier estimatorFactory,
                   TreeOptions options, Budget budget) {
    // Each dimension index must have its own threshold list, which may be empty.
    if (dimensionNames.length != thresholds.length)
      throw new IllegalArgumentException("one threshold list per dimension");
    this.dimensionNames = dimensionNames.clone();
    this.thresholds = new double[thresholds.length][];
    for (int i = 0; i < thresholds.length; i++)
      this.thresholds[i] = thresholds[i].clone();
    this.estimatorFactory = estimatorFactory;
    this.options = options;
    this.budget = budget;
    // Caps the number of splits that searches may make across the whole tree.
    splitsRemaining = options.maxSplits();
    root = new SplitNode(this, 0);
  }

  public SplitTree setLogger(Consumer<String> logger) {
    this.logger = logger;
    return this;
  }

  public int getSplitCount() {
    return splitCount;
  }

  /**
   * Forces complete layers of splits: every node in the current layer is split on dimensions[i] at
   * splitPoints[i]. A dimension with no thresholds is skipped. Two applied dimensions give 4
   * leaves. These forced splits change neither splitCount nor splitsRemaining.
   */
  public void refineLeaves(int[] dimensions, double[] splitPoints) {
    List<SplitNode> nodes = List.of(this.root);
    for (int i = 0; i < dimensions.length; i++) {
      if (thresholds[dimensions[i]].length == 0)
        continue;
      List<SplitNode> nextNodes = new ArrayList<>();
      for (SplitNode node : nodes) {
        node.setSplit(dimensions[i], splitPoints[i]);
        nextNodes.add(node.children[0]);
        nextNodes.add(node.children[1]);
      }
      nodes = nextNodes;
    }
  }

  /**
   * Drops every node and sample, leaving an empty root with the full split allowance.
   */
  public void clear() {
    root = new SplitNode(this, 0);
    splitCount = 0;
    splitsRemaining = options.maxSplits();
  }

  public void addSample(ValueSource sample) {
    root.addSample(sample);
  }

  public void addSamples(List datasets) {
    for (Object dataset : datasets)
      root.addSample((ValueSource) dataset);
  }

  public void deferSample(ValueSource sample) {
    root.addDeferred(sample);
  }

  public boolean advance() {
    return root.advance();
  }

  public void process() {
    // Runs until the budget is spent or a full pass over the leaves spends nothing.
    while (!budget.isExhausted() && root.advance()) {
    }
  }

  public Estimator estimate(double[] point) {
    // Counts the lookup and may split leaves along the path. estimateQuiet does neither.
    return root.lookup(point, true);
  }

  public Estimator estimateQuiet(double[] point) {
    return root.lookup(point, false);
  }

  /**
   * Fills the list with every estimator from the root down to the point's leaf, using the same
   * routing rule as the nodes.
   */
  public void collectPath(double[] point, List estimators) {
    estimators.clear();
    SplitNode node = root;
    while (true) {
      estimators.add(node.estimator);
      if (node.children == null)
        break;
      node = node.children[point[node.splitDimension] < node.splitThreshold ? 0 : 1];
    }
  }

  public String describeStats() {
    long[] stats = new long[5];
    root.collectStats(stats);
    // At least 1, so a tree with no lookups yet reports 0% instead of dividing by zero.
    double divisor = Math.max(1, stats[1]);
    return String.format("%d splits (%d left), %d leaves; %d lookups: waiting for samples %.0f%% (with prediction-only %.0f%%), busy %.0f%%",
        splitCount, splitsRemaining, stats[0],
        stats[1], 100 * stats[2] / divisor, 100 * stats[3] / divisor, 100 * stats[4] / divisor);
  }

  public String describeTree() {
    return String.format("%d splits, depth %d, %d samples at the root", splitCount, root.height(),
        root.estimator.count());
  }

}
