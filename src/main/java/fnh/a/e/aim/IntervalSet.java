package fnh.a.e.aim;

import java.util.Arrays;

/**
 * A set of angle intervals in growable parallel arrays, cleared and reused to
 * avoid allocation.
 */
public final class IntervalSet {
    private double[] starts = new double[16];
    private double[] ends = new double[16];
    private int count;

    /** Scratch arrays for intersect(), swapped with the live ones after each call. */
    private double[] scratchStarts = new double[16];
    private double[] scratchEnds = new double[16];

    public void clear() {
        count = 0;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int size() {
        return count;
    }

    public double startAt(int i) {
        return starts[i];
    }

    public double endAt(int i) {
        return ends[i];
    }

    /** Adds [start, end). No-op for an empty or reversed interval. */
    public void add(double start, double end) {
        // The negated test also rejects NaN endpoints.
        if (!(end > start))
            return;
        if (count == starts.length) {
            // Capacity doubles. count equals the length here, which is at least 16, so the new
            // size is never 0.
            starts = Arrays.copyOf(starts, 2 * count);
            ends = Arrays.copyOf(ends, 2 * count);
        }
        starts[count] = start;
        ends[count] = end;
        count++;
    }

    /** Insertion sort of the first n entries of the parallel arrays by start. */
    static void sortByStart(double[] s, double[] e, int n) {
        // Insertion sort needs no allocation and keeps equal starts in their original order.
        for (int i = 1; i < n; i++) {
            double s0 = s[i], e0 = e[i];
            int j = i - 1;
            while (j >= 0 && s[j] > s0) {
                s[j + 1] = s[j];
                e[j + 1] = e[j];
                j--;
            }
            s[j + 1] = s0;
            e[j + 1] = e0;
        }
    }

    /** Sorts by start and merges overlapping or touching intervals in place. */
    public void merge() {
        if (count < 2)
            return;
        sortByStart(starts, ends, count);
        int w = 0;
        for (int i = 1; i < count; i++) {
            // Touching intervals merge. For example, [0,1) and [1,2) become [0,2).
            if (starts[i] <= ends[w])
                ends[w] = Math.max(ends[w], ends[i]);
            else {
                w++;
                starts[w] = starts[i];
                ends[w] = ends[i];
            }
        }
        count = w + 1;
    }

    /**
     * Removes from this set every part covered by other's intervals, keeping the
     * uncovered pieces. The scan assumes both sets are sorted by start. Does
     * nothing if either set is empty.
     */
    public void intersect(IntervalSet other) {
        if (count == 0 || other.count == 0)
            return;
        // The scratch buffer is reused unless it is too small, in which case it is replaced with
        // room for 2 × (count + other.count) pieces.
        double[] outStart = scratchStarts.length < 2 * (count + other.count)
                ? new double[2 * (count + other.count)] : scratchStarts;
        double[] outEnd = scratchEnds.length < outStart.length
                ? new double[outStart.length] : scratchEnds;
        int n = 0, j = 0;
        for (int i = 0; i < count; i++) {
            double start = starts[i], end = ends[i];
            // j only moves forward. This holds only if both sets are sorted by start and other's
            // ends do not decrease, as they do after merge().
            while (j < other.count && other.ends[j] <= start)
                j++; // skip other's intervals that end before this one starts
            int k = j;
            // This cuts out each covering piece. For example, [0,10) minus [2,3) and [5,6) leaves
            // [0,2), [3,5) and [6,10).
            while (k < other.count && other.starts[k] < end) {
                if (other.starts[k] > start) {
                    outStart[n] = start;
                    outEnd[n++] = other.starts[k];
                }
                start = Math.max(start, other.ends[k]);
                if (start >= end)
                    break;
                k++;
            }
            if (end > start) {
                outStart[n] = start;
                outEnd[n++] = end;
            }
        }
        // swap the result in and keep the old arrays as scratch
        scratchStarts = starts;
        scratchEnds = ends;
        starts = outStart;
        ends = outEnd;
        count = n;
    }

    /** Whether a point lies inside any interval, at least 1e-6 from either end. */
    public boolean contains(double x) {
        // Points within 1e-6 of an endpoint count as outside.
        for (int i = 0; i < count; i++)
            if (x > starts[i] + 1e-6 && x < ends[i] - 1e-6)
                return true;
        return false;
    }

    /**
     * Integral of the wave's profile over the parts of this set that lie within
     * [fromAngle, toAngle].
     */
    public double measure(Candidate wave, double fromAngle, double toAngle) {
        double total = 0;
        for (int i = 0; i < count; i++) {
            double s = Math.max(starts[i], fromAngle);
            double e = Math.min(ends[i], toAngle);
            // Only the part clipped to [fromAngle, toAngle] is integrated. Disjoint pieces add
            // nothing.
            if (e > s)
                total += wave.bins().massBetween(wave.offsetFactor(s), wave.offsetFactor(e));
        }
        return total;
    }
}
