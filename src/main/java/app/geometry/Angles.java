/*
 * Stateless angle and sign helpers. Bearings are measured from the y axis toward x.
 */
package app.geometry;

public final class Angles {
    /**
     * Bearing from (x1, y1) to (x2, y2), measured from the y axis towards x, in (-π, π].
     */
    public static double angleOf(double x1, double y1, double x2, double y2) {
        // The arguments are passed to atan2 as (dx, dy), which measures from the y axis. For
        // example, (0,0)→(1,0) gives π/2.
        return Math.atan2(x2 - x1, y2 - y1);
    }

    /**
     * asin(8 / diameter).
     */
    public static double chordAngle(double diameter) {
        // Math.asin returns NaN when 8/diameter is above 1, that is, for positive diameters under
        // 8.
        return Math.asin(8.0 / diameter);
    }

    /**
     * sin(a - b) * c.
     */
    public static double sinOfDiff(double c, double a, double b) {
        return scaledSin(c, a - b);
    }

    /**
     * value * sin(angle).
     */
    public static double scaledSin(double value, double angle) {
        return value * Math.sin(angle);
    }

    /**
     * Returns the sign of a double value. Returns 1 (positive), -1 (negative), otherwise returns `defaultForFloat`
     */
    public static int signOr(double x, int defaultForFloat) {
        // NaN fails both comparisons, so it returns defaultForFloat, the same as zero does.
        return x > 0 ? 1 : (x < 0 ? -1 : defaultForFloat);
    }

    /**
     * Scales a double by the ratio of two numbers.
     */
    public static double scaleRatio(double value, int numerator, double denominator) {
        // value*numerator is computed first, in double.
        return value * numerator / denominator;
    }
}
