/*
 * Per-node model contract: take samples, score a sample and report how many samples it has taken.
 */
package targeting.tree;

public interface Estimator {
  void add(Object sample);

  double predict(Object sample);

  int count();
}
