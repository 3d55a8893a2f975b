/*
 * A node of a tree that grows by testing candidate splits on samples it has not yet trained on. A
 * leaf gathers samples in pending. drainQueue trains queued samples into the leaf estimator, a
 * baseline search estimator and both sides of every candidate split. continueSearch then scores
 * each candidate on the held-out pending samples, and applySplit creates two children and reroutes
 * every sample seen so far. Each step spends Budget units and can stop partway; pendingIndex,
 * trainedCount and the SplitSearch fields let the next call resume. Inner nodes send values below
 * the threshold to child 0 and all others to child 1.
 */
package targeting.tree;

import java.util.ArrayList;
import java.util.List;

final class SplitNode {
  final int depth;
  final Estimator estimator;
  private Split[] splits;
  private Estimator searchEstimator;
  /**
   * Samples not yet used to train this leaf's split estimators. They are the held-out set the next
   * search scores candidates on.
   */
  private final List pending;
  private List queue;
  private int pendingIndex;
  private int trainedCount;
  /**
   * Queued samples already added to the leaf estimator. applySplit uses the count to avoid adding
   * them to it twice.
   */
  private List movedSamples;
  int trainCount;
  /**
   * Set when a finished search found no candidate whose two sides both had enough samples. The
   * leaf then counts as waiting until more samples arrive.
   */
  boolean stale;
  /**
   * Prediction-only samples. They update estimators but never enter a split search, and are
   * rerouted to the children on a split.
   */
  private List deferred;
  private SplitSearch searchState;
  int splitDimension;
  double splitThreshold;
  SplitNode[] children;
  final SplitTree tree;

  SplitNode(SplitTree tree, int depth) {
    this.tree = tree;
    this.estimator = (Estimator) tree.estimatorFactory.get();
    this.splits = createSplits();
    this.searchEstimator = (Estimator) tree.estimatorFactory.get();
    this.pending = new ArrayList();
    this.queue = new ArrayList();
    this.movedSamples = new ArrayList();
    this.splitDimension = -1;
    this.depth = depth;
  }

  /**
   * Fills leaf count, lookups, lookups at leaves waiting for samples, the share of those whose
   * deferred list is large enough, and lookups at busy leaves, in that index order.
   */
  void collectStats(long[] stats) {
    if (children != null) {
      children[0].collectStats(stats);
      children[1].collectStats(stats);
    } else {
      stats[0]++;
      stats[1] += trainCount;
      // A leaf waits when no search is running, nothing is queued, and it either lacks enough
      // pending samples or its last search had no candidate.
      boolean waiting = searchState == null && (queue.isEmpty() && (pending.size() < tree.options.minLeafSamples() || stale));
      if (waiting) {
        stats[2] += trainCount;
        if (deferred != null && deferred.size() >= tree.options.minLeafSamples())
          stats[3] += trainCount;
      } else {
        stats[4] += trainCount;
      }
    }
  }

  int height() {
    return children == null ? 0 : 1 + Math.max(children[0].height(), children[1].height());
  }

  void addSample(ValueSource sample) {
    if (children != null) {
      if (tree.options.updateInnerNodes()) {
        estimator.add(sample);
        tree.budget.consume(tree.options.updateCost());
      }
      // Inner nodes only route; the split search happens in the leaf reached.
      children[sample.valueAt(this.splitDimension) < splitThreshold ? 0 : 1].addSample(sample);
    } else {
      if (tree.options.updateLeavesEagerly()) {
        estimator.add(sample);
        tree.budget.consume(tree.options.updateCost());
      }
      // When leaves are not updated eagerly, drainQueue trains the leaf estimator later.
      pending.add(sample);
    }
  }

  void addDeferred(ValueSource sample) {
    if (children != null) {
      if (tree.options.updateInnerNodes()) {
        estimator.add(sample);
      }
      children[sample.valueAt(splitDimension) < splitThreshold ? 0 : 1].addDeferred(sample);
    } else {
      estimator.add(sample);
      if (deferred == null) {
        deferred = new ArrayList();
      }
      deferred.add(sample);
      tree.budget.consume(tree.options.updateCost());
    }
  }

  boolean advance() {
    if (children != null) {
      // both children get to advance
      boolean leftAdvanced = children[0].advance();
      // The left result is kept in a variable so the right child still advances when the left one
      // did work.
      return children[1].advance() || leftAdvanced;
    } else {
      long remaining = tree.budget.getRemaining();
      trySplit();
      // Reports progress only by whether budget was spent, so a leaf with nothing to do stops
      // SplitTree.process.
      return tree.budget.getRemaining() != remaining;
    }
  }

  Estimator lookup(double[] point, boolean isSample) {
    if (isSample) {
      // A split may happen here, before the children check below, so the lookup can land in a new
      // child.
      trySplit();
    }
    if (children == null) {
      if (isSample)
        trainCount++;
      return this.estimator;
    } else {
      Estimator estimator = children[point[splitDimension] < splitThreshold ? 0 : 1].lookup(point, isSample);
      // Returns the deepest estimator on the path whose count reaches minLookupSamples, falling
      // back up to the root's.
      return estimator.count() >= tree.options.minLookupSamples() ? estimator : this.estimator;
    }
  }

  void trySplit() {
    if (children != null)
      return;
    // Earlier queued work must finish before a new search starts.
    if (!drainQueue())
      return;
    if (searchState == null) {
      if (this.pending.size() < tree.options.minLeafSamples())
        return;
      // With no split allowance left, pending samples only train the leaf.
      if (tree.splitsRemaining <= 0) {
        queue.addAll(pending);
        pending.clear();
        drainQueue();
        return;
      }
      // Only the first maxSearchSamples samples stay held out; the excess goes straight to
      // training.
      if (pending.size() > tree.options.maxSearchSamples()) {
        int startIndex = tree.options.maxSearchSamples();
        List prunned = pending.subList(startIndex, pending.size());
        queue.addAll(prunned);
        prunned.clear();
        if (!drainQueue())
          return;
      }
      // The copy lets pending collect new samples while the search runs.
      searchState = new SplitSearch(tree, new ArrayList(pending));
      stale = false;
      pending.clear();
    }
    if (!continueSearch(searchState))
      return;
    final SplitSearch search = searchState;
    // splitsRemaining is checked again because another leaf may have used the last split during a
    // search spread over several calls.
    final boolean haveSplit = search.bestIndex >= 0 && tree.splitsRemaining > 0;
    if (!haveSplit) {
      stale = search.candidateCount == 0;
      searchState = null;
      // A failed search's held-out samples become training data for this leaf.
      this.queue.addAll(search.samples);
      drainQueue();
    } else {
      if (tree.budget.isExhausted())
        return;
      applySplit(search);
    }
  }

  private boolean continueSearch(final SplitSearch search) {
    List samples = search.samples;
    if (!search.removalDone) {
      while (search.sampleIndex < samples.size()) {
        if (tree.budget.isExhausted())
          return false;
        Object sample = samples.get(search.sampleIndex++);
        // Subtracts each sample's baseline prediction. The result is the negated sum of the scores
        // from the unsplit search estimator.
        search.totalSum -= searchEstimator.predict(sample);
        tree.budget.consume(tree.options.predictCost());
      }
      search.removalDone = true;
      search.sampleIndex = 0;
    }
    while (search.splitIndex < splits.length) {
      final Split split = this.splits[search.splitIndex];
      // Candidates with too few samples on either side are skipped and not counted, which is what
      // marks a leaf stale.
      if (split.left.count() < tree.options.minSideSamples() || split.right.count() < tree.options.minSideSamples()) {
        search.splitIndex++;
        continue;
      }
      if (search.sampleIndex == 0) {
        //first sample for split
        search.candidateCount++;
      }
      while (search.sampleIndex < samples.size()) {
        if (tree.budget.isExhausted())
          return false;
        ValueSource sample = (ValueSource) samples.get(search.sampleIndex++);
        Estimator estimator = sample.valueAt(split.dimension) < split.threshold
            ? split.left : split.right;
        double wildPrediction = estimator.predict(sample);
        search.partialSum -= wildPrediction;
        tree.budget.consume(tree.options.predictCost());
      }
      // The split's summed side predictions minus the baseline sum, averaged per sample. It must
      // exceed minImprovement, the starting best score, to win.
      double score = (search.totalSum - search.partialSum) / samples.size();
      if (score > search.bestScore) {
        search.bestScore = score;
        search.bestIndex = search.splitIndex;
      }
      search.splitIndex++;
      search.sampleIndex = 0;
      search.partialSum = 0;
    }
    return true;
  }

  private Split[] createSplits() {
    int count = 0;
    for (double[] dimension : tree.thresholds)
      count += dimension.length;
    Split[] splits = new Split[count];
    int index = 0;
    for (int i = 0; i < tree.thresholds.length; i++) {
      for (double split : tree.thresholds[i])
        splits[index++] = new Split(tree, i, split);
    }
    return splits;
  }

  private SplitNode[] createChildren() {
    return new SplitNode[]{new SplitNode(tree, depth + 1), new SplitNode(tree, depth + 1)};
  }

  /**
   * Forces a split without a search and releases the search structures.
   */
  void setSplit(final int splitDimension, final double splitThreshold) {
    this.splitDimension = splitDimension;
    this.splitThreshold = splitThreshold;
    this.children = createChildren();
    this.splits = null;
    this.searchEstimator = null;
    this.movedSamples = null;
    this.queue = null;
    this.searchState = null;
  }

  private void applySplit(final SplitSearch search) {
    final Split bestSplit = this.splits[search.bestIndex];
    splitDimension = bestSplit.dimension;
    splitThreshold = bestSplit.threshold;
    tree.logger.accept("Split on " + tree.dimensionNames[splitDimension]
        + "(" + splitThreshold + ")"
        + " improvement: " + search.bestScore);
    children = createChildren();
    tree.splitsRemaining--;
    tree.splitCount++;
    // Gathers every sample this leaf has seen: drained ones, queued ones not yet moved, the
    // held-out search set and newer pending ones.
    List samples = new ArrayList(movedSamples);
    for (int i = pendingIndex; i < this.queue.size(); i++) {
      samples.add(this.queue.get(i));
    }
    samples.addAll(search.samples);
    samples.addAll(pending);
    tree.budget.consume((long) tree.options.updateCost() * samples.size());
    int movedCount = movedSamples.size();
    for (int i = 0; i < samples.size(); i++) {
      ValueSource sample = (ValueSource) samples.get(i);
      // Drained samples, the first movedCount, are already in this estimator. Eager mode added all
      // of them on arrival.
      if (tree.options.updateInnerNodes() && !tree.options.updateLeavesEagerly() && i >= movedCount)
        this.estimator.add(sample);
      children[sample.valueAt(splitDimension) < splitThreshold ? 0 : 1].addSample(sample);
    }
    if (deferred != null) {
      for (Object sample : deferred) {
        Object valueSource = sample;
        children[((ValueSource) valueSource).valueAt(splitDimension) < splitThreshold ? 0 : 1].addDeferred((ValueSource) valueSource);
      }
      deferred = null;
    }
    splits = null;
    searchEstimator = null;
    movedSamples = null;
    queue = null;
    searchState = null;
    pending.clear();
  }

  private boolean drainQueue() {
    // Phase one adds queued samples to the leaf estimator. Eager mode already did this in
    // addSample, so only the sample is recorded.
    while (pendingIndex < queue.size()) {
      if (tree.budget.isExhausted())
        return false;
      ValueSource sample = (ValueSource) queue.get(pendingIndex++);
      movedSamples.add(sample);
      if (!tree.options.updateLeavesEagerly()) {
        estimator.add(sample);
        tree.budget.consume(tree.options.updateCost());
      }
    }

    // One update for the search estimator plus one for each candidate split.
    final long trainCost = (long) (splits.length + 1) * tree.options.updateCost();
    // Once the search estimator holds maxTrainingSamples, the remaining queued samples train
    // nothing more here before the queue clears.
    while (trainedCount < queue.size() && searchEstimator.count() < tree.options.maxTrainingSamples()) {
      if (tree.budget.isExhausted())
        return false;
      Object sample = queue.get(trainedCount++);
      ValueSource valueSource = (ValueSource) sample;
      searchEstimator.add(sample);
      int currentDimension = -1;
      double currentSplit = 0;
      for (Split split : splits) {
        if (split.dimension != currentDimension) {
          currentDimension = split.dimension;
          currentSplit = valueSource.valueAt(currentDimension);
        }
        if (currentSplit < split.threshold) {
          split.left.add(sample);
        } else {
          split.right.add(sample);
        }
      }
      tree.budget.consume(trainCost);
    }
    // Reset only after both phases finish; an early return keeps the cursors so the next call
    // resumes.
    queue.clear();
    pendingIndex = 0;
    trainedCount = 0;
    return true;
  }
}
