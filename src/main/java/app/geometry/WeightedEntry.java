/*
 * A key/value pair that ReservoirSampler's heap orders by key.
 */
package app.geometry;

final class WeightedEntry {
    final double key;
    final Object value;
    WeightedEntry(double key, Object v) { this.key = key; this.value = v; }
}
