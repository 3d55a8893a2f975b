/*
 * Gives a feature value for each dimension index, which nodes compare against split thresholds.
 */
package targeting.tree;

public interface ValueSource {

  double valueAt(int dimension);
}
