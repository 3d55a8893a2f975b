/*
 * Builds a histogram over the bins of each sample's weight, spreading every sample across bins by
 * its KernelTable row. Time decay makes each new sample weigh 2^(elapsed/decayTime) instead of
 * shrinking stored weights. When blend is set, an undecayed histogram is kept and mixed in.
 * predictSample returns the smoothed share of the sample's bin, passed through grid.logScaled.
 */
package targeting.tree;

public final class KernelEstimator implements Estimator {
  private final KernelTable table;
  private final double[] binWeights;
  private double totalWeight;
  private final double[] recentWeights;
  private double recentTotal;
  private long lastUpdate = Long.MIN_VALUE;
  private int sampleCount;

  KernelEstimator(KernelTable table) {
    this.table = table;
    this.binWeights = new double[table.binCount];
    // Allocated only when blend is positive, which KernelTable allows only when decay is on.
    this.recentWeights = table.blend > 0 ? new double[table.binCount] : null;
  }

  public void addSample(Sample sample) {
    double decayFactor = 1.0;
    if (table.decayTime > 0) {
      // The first sample fixes the reference time that later decay factors are measured from.
      if (lastUpdate == Long.MIN_VALUE)
        lastUpdate = sample.getTime();
      // With decayTime 100, a sample 300 ticks after the reference weighs 2^3 = 8. Relative to it,
      // older data counts half per decayTime.
      double decayCount = (sample.getTime() - lastUpdate) / table.decayTime;
      // After more than 400 halvings, stored weights are rescaled to this sample's time and the
      // reference moves there. This keeps factors from growing without bound.
      if (decayCount > 400) {
        decayTo(sample.getTime());
        decayCount = 0;
      }
      decayFactor = Math.pow(2.0, decayCount);
    }
    double[] weights = table.weights[table.binIndex(sample.getWeight())];
    for (int i = 0; i < binWeights.length; i++)
      binWeights[i] += decayFactor * weights[i];
    totalWeight += decayFactor;
    if (recentWeights != null) {
      for (int i = 0; i < recentWeights.length; i++)
        recentWeights[i] += weights[i];
      recentTotal++;
    }
    sampleCount++;
  }

  private void decayTo(long decayTime) {
    // Multiplies by 2^(-gap/decayTime), so the stored weights keep their ratio to new samples once
    // the reference time moves.
    double decayFactor = Math.pow(2.0, (lastUpdate - decayTime) / table.decayTime);
    for (int i = 0; i < binWeights.length; i++)
      binWeights[i] *= decayFactor;
    totalWeight *= decayFactor;
    lastUpdate = decayTime;
  }

  private double decayFactor(long decayTime) {
    if (table.decayTime <= 0 || lastUpdate == Long.MIN_VALUE)
      return 1;
    else
      return Math.pow(2.0, (lastUpdate - decayTime) / table.decayTime);
  }

  @Override
  public int count() {
    return sampleCount;
  }

  private double blendedTotal(double decayFactor) {
    if (recentWeights == null)
      return totalWeight * decayFactor;
    else
      return table.blend * recentTotal + (1 - table.blend) * totalWeight * decayFactor;
  }

  private double blendedBinWeight(int bin, double decayFactor) {
    if (recentWeights == null)
      return binWeights[bin] * decayFactor;
    else
      return table.blend * recentWeights[bin] + (1 - table.blend) * binWeights[bin] * decayFactor;
  }

  public double predictSample(Sample sample) {
    double decayFactor = decayFactor(sample.getTime());
    // The prior spreads priorWeight evenly over the bins. With priorWeight 2 and 20 bins, each bin
    // gets 0.1, so an empty estimator predicts 0.1/2 = 1/20 for every bin.
    double priorFraction = table.priorWeight / table.binCount;
    int bin = table.binIndex(sample.getWeight());
    double logProbability = (blendedBinWeight(bin, decayFactor) + priorFraction)
        / (blendedTotal(decayFactor) + table.priorWeight);
    return table.grid.logScaled(logProbability);
  }

  public void estimateInto(double[] sampleWeights, double totalSampleWeight, long decayTime, double[] result) {
    double decayFactor = decayFactor(decayTime);
    // The caller's distribution joins with weight totalSampleWeight. If the combined total is
    // zero, the result falls back to sampleWeights unchanged.
    double total = blendedTotal(decayFactor) + totalSampleWeight;
    for (int i = 0; i < binWeights.length; i++)
      result[i] = total > 0 ? (blendedBinWeight(i, decayFactor) + totalSampleWeight * sampleWeights[i]) / total
          : sampleWeights[i];
  }

  @Override
  public double predict(Object sample) {
    return predictSample((Sample) sample);
  }

  @Override
  public void add(Object sample) {
    addSample((Sample) sample);
  }
}
