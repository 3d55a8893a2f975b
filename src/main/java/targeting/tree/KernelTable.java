/*
 * For each sample bin, precomputes a row of weights over all bins: a Gaussian of bin distance
 * scaled by cellSize/kernelWidth, or one-hot when kernelWidth is zero or less. Estimators made
 * here share these rows and the decay, prior and blend settings.
 */
package targeting.tree;

import app.geometry.SampleGrid;

public final class KernelTable {
  final int binCount;
  final SampleGrid grid;
  final double[][] weights;
  final double decayTime;
  final double priorWeight;
  final double blend;

  public KernelTable(int binCount, double kernelWidth, double decayTime, double priorWeight, double blend) {
    // Without decay, blend is forced to 0, so estimators skip the recent histogram.
    this.blend = decayTime > 0 ? blend : 0;
    this.binCount = binCount;
    this.grid = new SampleGrid(binCount);
    this.decayTime = decayTime;
    this.priorWeight = priorWeight;
    weights = new double[binCount][binCount];
    for (int sample = 0; sample < binCount; sample++) {
      double total = 0.0;
      for (int bin = 0; bin < binCount; bin++) {
        double weight;
        if (kernelWidth <= 0)
          weight = bin == sample ? 1 : 0;
        else
          weight = SampleGrid.gaussian((bin - sample) * grid.cellSize / kernelWidth);
        weights[sample][bin] = weight;
        total += weight;
      }
      // Each row is scaled to sum to 1, so one sample adds a total weight of exactly 1 across all
      // bins.
      for (int bin = 0; bin < binCount; bin++)
        weights[sample][bin] /= total;
    }
  }

  public int binIndex(double valueOffset) {
    return grid.toIndex(valueOffset);
  }

  public KernelEstimator createEstimator() {
    return new KernelEstimator(this);
  }
}
