/*
 * A belief over the enemy's aim offset: 51 bins spread evenly over the offsets -1..1 (in
 * escape-angle units), each holding its share of a total mass of 1.
 */
package fnh.a.e.aim;

public final class Distribution {
    /** Offset width of one bin: 51 bin centres from -1 to 1. */
    public static final double binWidth = 2.0 / 50;

    private final double[] mass;

    private Distribution(final double[] mass) {
        this.mass = mass;
    }

    /** The centre offset of bin i. */
    public static double binAngle(final int i) {
        return -1.0 + i * binWidth;
    }

    /** The bin holding an offset; offsets beyond -1..1 fall in the edge bins. */
    public static int indexOf(final double offset) {
        return (int) Math.max(0, Math.min(50, Math.round((offset + 1.0) / binWidth)));
    }

    /** The distribution with the given weights, scaled to sum to 1. */
    public static Distribution fromWeights(final double[] weights) {
        double sum = 0;
        for (final double w : weights) sum += w;
        final double[] mass = new double[weights.length];
        for (int i = 0; i < mass.length; ++i) mass[i] = weights[i] / sum;
        return new Distribution(mass);
    }

    /** Adds a narrow peak at centre: weight falling linearly to 0 at the given width away. */
    public static void addPeak(final double[] values, final double centre, final double width, final double weight) {
        for (int i = 0; i < values.length; ++i) {
            values[i] += weight * Math.max(0.0, 1.0 - Math.abs(binAngle(i) - centre) / width);
        }
    }

    /** The mass of bin i. */
    public double valueAt(final int i) {
        return mass[i];
    }

    /** Log of the density at an offset relative to a flat distribution, floored. */
    public double logDensityAt(final double offset, final double floor) {
        return Math.log(Math.max(floor, mass.length * mass[indexOf(offset)]));
    }

    /** The mass between two offsets given in either order; bins count by their overlap. */
    public double massBetween(final double a, final double b) {
        final double lo = Math.min(a, b), hi = Math.max(a, b);
        double total = 0;
        for (int i = 0; i < mass.length; ++i) {
            final double overlap = Math.min(hi, binAngle(i) + binWidth / 2) - Math.max(lo, binAngle(i) - binWidth / 2);
            if (overlap > 0) total += mass[i] * overlap / binWidth;
        }
        return total;
    }
}
