/*
 * A static cache of int arrays, sorted into buckets by exact length. IntCounter obtains arrays
 * from it and recycles them back.
 */
package app.geometry;

import java.util.Arrays;

/**
 * Bucketed pool of {@code int[]} keyed by array length, used by {@link IntCounter}
 * for its sparse tables and dense arrays. Keeps at most {@code MAX_BUCKETS}
 * distinct lengths and {@code MAX_POOL_ELEMS} pooled elements in total.
 *
 * <p>Static and unsynchronized — not thread-safe.
 */
final class IntArrayPool {
    private static final int MAX_BUCKETS = 8, PER_BUCKET = 64, MAX_POOL_ELEMS = 8 * 1024 * 1024;

    /**
     * A bucket's length is set by the first array recycled into an empty bucket and never changes.
     * After eight distinct lengths, arrays of any other length are not pooled.
     */
    private static final int[] sizes = new int[MAX_BUCKETS];

    private static final int[][][] pooled = new int[MAX_BUCKETS][PER_BUCKET][];

    private static final int[] pooledCounts = new int[MAX_BUCKETS];

    private static int pooledTotal;

    static int[] obtain(int length) {
        for (int bi = 0; bi < MAX_BUCKETS; bi++) {
            // Only the bucket whose length matches exactly can serve the request. If that bucket
            // is empty, a new array is allocated.
            if (sizes[bi] != length) continue;
            if (pooledCounts[bi] != 0) {
                int[] array = pooled[bi][--pooledCounts[bi]];
                pooled[bi][pooledCounts[bi]] = null;
                pooledTotal -= length;
                // A recycled array still holds its earlier contents, so it is zeroed before reuse.
                Arrays.fill(array, 0);
                return array;
            }
            break;
        }
        return new int[length];
    }

    static void recycle(int[] array) {
        // An array that would push the pooled total past the element cap is simply not kept.
        if (pooledTotal + array.length > MAX_POOL_ELEMS) return;
        for (int bi = 0; bi < MAX_BUCKETS; bi++) {
            if (sizes[bi] == 0) sizes[bi] = array.length;
            else if (sizes[bi] != array.length) continue;
            // A full bucket doubles its slot array, so PER_BUCKET is only the starting depth, not
            // a limit.
            if (pooledCounts[bi] == pooled[bi].length) pooled[bi] = Arrays.copyOf(pooled[bi], pooledCounts[bi] * 2);
            pooled[bi][pooledCounts[bi]++] = array;
            pooledTotal += array.length;
            return;
        }
    }
}
