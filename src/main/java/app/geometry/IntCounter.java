/*
 * Counts occurrences of int keys below limit. Small counts of few keys live in a hashed table that
 * starts at 256 slots and is taken from IntArrayPool; a larger workload moves them into a flat
 * array indexed by key. The counter shifts one way only, from sparse to dense, and clear returns
 * it to the starting state. get and increment start probing at the same hashed slot, so they
 * always agree on where a key lives.
 */
package app.geometry;

import java.util.Arrays;

/**
 * Counter of small int keys: a sparse open-addressing table that switches to a
 * dense {@code int[limit]} array when it grows too large or a count exceeds 16 bits.
 *
 * <p>Sparse slots pack (key+1) into the high 16 bits and the count into the low 16.
 * The table doubles at load factor ¾; once the doubled capacity would reach
 * {@code limit}, the table is discarded and the counts migrate to a dense
 * {@code int[limit]}. Limits of {@code 0xffff} and above are dense from the start.
 */
public final class IntCounter {
    /**
     * In sparse mode limit is below 0xffff, so key+1 always fits in the 16-bit key field of a
     * slot.
     */
    private final int limit;

    // Sparse hash table; null when dense. High 16 bits: key+1; low 16 bits: count.
    private int[] table;

    /**
     * size counts the occupied sparse slots. shift is 32 minus log2 of the table length; it turns
     * the 32-bit hash into a slot index.
     */
    private int size, shift;

    /**
     * Dense counts indexed directly by key; when limit is 0xffff or more, this array exists from
     * construction.
     */
    private int[] counts;

    public IntCounter(int limit) {
        this.limit = limit;
        if (limit >= 0xffff) counts = new int[limit];
    }

    public int get(int key) {
        int[] t = table;
        // With no sparse table, a key that has never been incremented reads as 0 until a dense
        // array exists.
        if (t == null) return counts == null ? 0 : counts[key];
        int k = key + 1;
        int mask = t.length - 1;
        // Multiplicative hash whose top bits become the start slot. For a 256-slot table shift is
        // 24, so the index is the top 8 bits of the product, 0..255.
        int i = (k * 0x9E3779B9) >>> shift;
        for (; ; i = (i + 1) & mask) {
            int e = t[i];
            if ((e >>> 16) == k) return e & 0xffff;
            // A stored key field is always at least 1, so an all-zero slot is empty and ends the
            // linear probe.
            if (e == 0) return 0;
        }
    }

    /**
     * Increment and return the new count.
     */
    public int increment(int key) {
        int[] t = table;
        if (t == null) {
            // No sparse table: count densely if a dense array exists, else start a sparse table.
            if (counts != null) return ++counts[key];
            // The first increment allocates the sparse table and sets shift as a side effect.
            t = allocTable(256);
        }
        int k = key + 1;
        int mask = t.length - 1;
        int i = (k * 0x9E3779B9) >>> shift;
        for (; ; i = (i + 1) & mask) {
            int e = t[i];
            if ((e >>> 16) == k) {
                int c = (e & 0xffff) + 1;
                // The low 16 bits would overflow at 65536, so the whole counter moves to dense
                // mode. Only then is this key incremented.
                if (c > 0xffff) {
                    toDense();
                    return ++counts[key];
                }
                t[i] = e + 1;
                return c;
            }
            if (e == 0) {
                // Grows before the table passes ¾ load. With 256 slots and size 192, (193)*4 = 772
                // > 768, so the table grows to 512.
                if ((size + 1) * 4L > t.length * 3L) {
                    int cap = t.length * 2;
                    // A doubled table at least as large as limit would cost more than a dense
                    // array, so the counter switches to dense instead.
                    if (cap >= limit) {
                        toDense();
                        return ++counts[key];
                    }
                    t = resize(cap);
                    mask = cap - 1;
                    // resize changed shift, so the start slot is recomputed against the new table
                    // before probing for a free slot.
                    i = (k * 0x9E3779B9) >>> shift;
                    while (t[i] != 0) i = (i + 1) & mask;
                }
                t[i] = (k << 16) | 1;
                size++;
                return 1;
            }
        }
    }

    /**
     * Release any backing array to the pool and reset to empty.
     */
    public void clear() {
        // Pooled arrays go back to the pool. A dense array that was allocated up front is kept and
        // zeroed instead, because the counter is dense from the start.
        if (table != null) IntArrayPool.recycle(table);
        else if (counts != null && limit < 0xffff) IntArrayPool.recycle(counts);
        else if (counts != null) Arrays.fill(counts, 0);
        table = null;
        // Once counts is null, the next increment starts a new sparse table.
        if (limit < 0xffff) counts = null;
        size = 0;
    }

    private int[] allocTable(int cap) {
        table = IntArrayPool.obtain(cap);
        // cap is always a power of two here, so its trailing-zero count is its log2.
        shift = 32 - Integer.numberOfTrailingZeros(cap);
        return table;
    }

    private int[] resize(int cap) {
        int[] old = table;
        int[] t = allocTable(cap);
        int mask = cap - 1, sh = shift;
        // Every non-empty slot is rehashed into the new table. The slot keeps its packed form, so
        // its count carries over unchanged.
        for (int e : old) {
            if (e == 0) continue;
            int i = ((e >>> 16) * 0x9E3779B9) >>> sh;
            while (t[i] != 0) i = (i + 1) & mask;
            t[i] = e;
        }
        IntArrayPool.recycle(old);
        return t;
    }

    /**
     * Migrate the full sparse table into a fresh dense array and release the
     * sparse table to the pool. After this, the counter is in dense mode
     * and all further hot-path operations go through {@code counts[]}.
     */
    private void toDense() {
        int[] old = table;
        counts = IntArrayPool.obtain(limit);
        // The key field stores key+1, so 1 is subtracted to get the dense index.
        for (int e : old) if (e != 0) counts[(e >>> 16) - 1] = e & 0xffff;
        table = null;
        size = 0;
        IntArrayPool.recycle(old);
    }
}
