/*
 * A sample's feature values, read by dimension when routing through a tree, plus the weight
 * KernelEstimator bins and the time used for decay. The values array is stored as given.
 */
package targeting.tree;

public final class Sample implements ValueSource {
  private final double[] values;
  private final double weight;
  private final long time;

  public Sample(double[] values, double weight, long time) {
    this.values = values;
    this.weight = weight;
    this.time = time;
  }

  public double getWeight() {
    return weight;
  }

  public long getTime() {
    return time;
  }

  @Override
  public double valueAt(int dimension) {
    return values[dimension];
  }
}
