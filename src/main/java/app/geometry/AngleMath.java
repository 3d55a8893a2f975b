/*
 * Stateless static trigonometry and arithmetic helpers; directionAngle measures a heading from the
 * +Y axis toward +X, the same sin/cos convention that BoundsIntersector.rayToBoxExit uses.
 */
package app.geometry;

public final class AngleMath {
    public static double directionAngle(double startX, double startY, double endX, double endY) {
        return Math.atan2(endX - startX, endY - startY);
    }

    public static double asinOfRatio(double ratio) {
        // Gives NaN when the ratio's magnitude is below 8, including a ratio of 0.
        return Math.asin(8.0 / ratio);
    }

    public static double scaledSinDifference(double scale, double a, double b) {
        return scaledSin(scale, a - b);
    }

    public static double scaledSin(double a, double b) {
        return a * Math.sin(b);
    }

    /**
     * Zero and NaN both fall through to defaultSign.
     */
    public static int signOrDefault(double value, int defaultSign) {
        return value > 0 ? +1 : value < 0 ? -1 : defaultSign;
    }

    public static double scaledRatio(double a, int b, double c) {
        return a * b / c;
    }
}
