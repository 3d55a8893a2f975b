/*
 * Keeps a weighted random sample of at most capacity offered values. Each value gets the key
 * log(u)/weight for a uniform u, and the min-heap retains the largest keys, evicting its head when
 * a larger key arrives. Heavier weights pull keys toward 0, so those values survive more often.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

public final class ReservoirSampler {
    private final int capacity;
    private final Random random;
    private final PriorityQueue<WeightedEntry> heap =
            new PriorityQueue<>((a, b) -> Double.compare(a.key, b.key));  // smallest key at head

    public ReservoirSampler(int capacity, Random random) {
        this.capacity = capacity;
        this.random = random;
    }

    public boolean offer(Object value, double weight) {
        // The MIN_VALUE floor keeps log finite when nextDouble returns 0.
        double k = Math.log(Math.max(random.nextDouble(), Double.MIN_VALUE)) / weight;

        if (heap.size() < capacity) {
            heap.add(new WeightedEntry(k, value));
            return true;
        }
        if (k <= heap.peek().key) {
            return false;
        }
        heap.poll();
        heap.add(new WeightedEntry(k, value));
        return true;
    }

    public List<Object> sample() {
        List<Object> values = new ArrayList<>(heap.size());
        for (WeightedEntry w : heap) values.add(w.value);
        // PriorityQueue iteration order is not sorted, so the copy is shuffled; the heap itself is
        // left unchanged.
        Collections.shuffle(values, random);
        return values;
    }
}
