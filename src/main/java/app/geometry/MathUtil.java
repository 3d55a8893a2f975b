/*
 * Small numeric helpers for angles measured from the y axis toward x, with sin giving x and cos
 * giving y.
 */
package app.geometry;

public final class MathUtil {
    public static double bearing(Point from, Point to) {
        return Angles.angleOf(from.getX(), from.getY(), to.getX(), to.getY());
    }

    public static Point unitVector(double angle) {
        // Uses the same convention as bearing, so unitVector(bearing(a, b)) points from a toward
        // b.
        return new Point(Math.sin(angle), Math.cos(angle));
    }

    public static double sign(double v) {
        // Both 0.0 and -0.0 compare equal to 0.0, so zero maps to 1 rather than to Math.signum's
        // 0.
        return (v == 0.0) ? 1.0 : Math.signum(v);
    }

    public static double clamp(double v, double lo, double hi) {
        return Math.min(hi, Math.max(v, lo));
    }

    public static int clampInt(long value, int min, int max) {
        // The clamp happens in long before the cast, so a value out of int range never wraps.
        return (int) Math.min(max, Math.max(value, min));
    }
}
