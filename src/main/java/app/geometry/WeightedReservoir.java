/*
 * Draws a weighted sample without replacement, of at most capacity items. offer gives each item a
 * random key and keeps it in a min-heap held in the parallel keys/items arrays, with the smallest
 * key at index 0. siftUp and removeMin keep that heap order. sample reads the heap out in random
 * order.
 */
package app.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Bounded weighted reservoir sample: each offered item gets the key
 * log(u) / weight for a uniform random u, and the items with the largest
 * keys are kept. A min-heap on the keys lets the smallest kept key be
 * evicted when a larger one arrives.
 */
public final class WeightedReservoir {
	private final int capacity;
	private final Random random;
	private double[] keys;     // Log(u)/w for kept items
	private Object[] items;    // 1:1 with keys
	private int size;

	public WeightedReservoir(int capacity, Random random) {
		this.capacity = capacity;
		this.random = random;
		// The arrays start at up to 11 slots and grow in siftUp, never past capacity.
		final int initialCap = Math.max(1, Math.min(capacity, 11));
		this.keys = new double[initialCap];
		this.items = new Object[initialCap];
	}

	/**
	 * @param item   the item to offer
	 * @param weight the item's weight
	 * @return true if this item was kept in the reservoir, false if rejected
	 */
	public boolean offer(Object item, double weight) {
		// A zero draw would make log infinite, so it is raised to Double.MIN_VALUE. Keys are at
		// most 0, and a larger weight pulls them toward 0. For example, u = 0.5 gives -0.347 at
		// weight 2 and -0.693 at weight 1.
		double key = Math.log(Math.max(random.nextDouble(), Double.MIN_VALUE)) / weight;
		if (size < capacity) {
			siftUp(key, item);
			return true;
		}
		// The new key must beat the smallest kept key at the root. Ties are rejected.
		if (key <= keys[0]) return false;
		removeMin();
		siftUp(key, item);
		return true;
	}

	/**
	 * The last element moves into the root's place and sinks. This keeps the heap compact in
	 * indices 0..size-1.
	 */
	private void removeMin() {
		size--;
		double kLast = keys[size];
		Object vLast = items[size];
		items[size] = null;
		if (size > 0) siftDown(kLast, vLast, size);
	}

	/**
	 * Moves the hole at i down toward the smaller child until k fits, and writes k once at the
	 * end.
	 */
	private void siftDown(double k, Object v, int len) {
		int i = 0, half = len >>> 1;
		while (i < half) {
			int child = (i << 1) + 1, right = child + 1;
			if (right < len && Double.compare(keys[child], keys[right]) > 0)
				child = right;
			if (Double.compare(k, keys[child]) <= 0) break;
			keys[i] = keys[child];
			items[i] = items[child];
			i = child;
		}
		keys[i] = k;
		items[i] = v;
	}

	private void siftUp(double k, Object v) {
		if (size == keys.length) {
			// Growth is capped at capacity. For example, a full 11-slot array grows to
			// min(capacity, 24).
			int cap = Math.min(capacity, Math.max(size + 1,
					size < 64 ? size * 2 + 2 : size + (size >> 1)));
			keys = Arrays.copyOf(keys, cap);
			items = Arrays.copyOf(items, cap);
		}
		int i = size++;
		while (i > 0) {
			int p = (i - 1) >>> 1;
			// Climbs while k is smaller than its parent, so the root always holds the minimum key.
			if (Double.compare(k, keys[p]) >= 0) break;
			keys[i] = keys[p];
			items[i] = items[p];
			i = p;
		}
		keys[i] = k;
		items[i] = v;
	}

	/**
	 * Returns the kept items, shuffled.
	 */
	public List sample() {
		List out = new ArrayList(size);
		for (int i = 0; i < size; i++) out.add(items[i]);
		// The shuffle removes heap order, which would otherwise show how the items' keys are
		// ordered.
		Collections.shuffle(out, random);
		return out;
	}
}
