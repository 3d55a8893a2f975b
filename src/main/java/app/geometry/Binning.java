/*
 * Splits [-1, +1] into size equal bins and converts between a score and its bin. Also holds a log
 * helper and an unnormalized Gaussian kernel.
 */
package app.geometry;

/** Maps values in {@code [-1, +1]} to fixed-width bins. */
public final class Binning {
    public final int size;
    public final double binWidth;

    public Binning(int size) {
        this.size = size;
        this.binWidth = 2.0 / size;
    }

    public int indexOf(double matchScore) {
        // Out-of-range scores are clamped to the end bins. With size 10 (width 0.2), 0.35 gives
        // 1.35/0.2 = 6.75, so bin 6; 1.0 gives 10, clamped to 9.
        return Math.max(0, Math.min(size - 1, (int) ((matchScore + 1.0) / binWidth)));
    }

    public double centerOf(int bin) {
        // For example, centerOf(6) with width 0.2 is -1 + 6.5*0.2 = 0.3.
        return -1.0 + (bin + 0.5) * binWidth;
    }

    /** Natural log of {@code scale} times the bin count. */
    public double logScaled(double scale) {
        return Math.log(scale * size);
    }

    // Unnormalized standard Gaussian kernel: exp(-x²/2).
    public static double gaussian(double x) {
        return Math.exp(-0.5 * x * x);
    }
}
