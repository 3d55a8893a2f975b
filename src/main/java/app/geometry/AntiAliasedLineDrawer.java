/*
 * Draws an anti-aliased line through the subclass's plot callback, giving each pixel it touches a
 * brightness in proportion to the line's coverage. drawLine swaps axes for steep lines so it
 * always steps along the longer axis, and orders the endpoints left to right. It then shades the
 * two end columns with partial weights and walks the interior columns, splitting full brightness
 * between the two pixels that straddle the line. For steep lines every plot call swaps its
 * arguments back to the caller's axes.
 */
package app.geometry;

public abstract class AntiAliasedLineDrawer {

    protected abstract void plot(int px, int py, double brightness);

    private static int floorToInt(double v) {
        return (int) Math.floor(v);
    }

    private static int roundToInt(double v) {
        return floorToInt(v + 0.5);
    }

    private static double fraction(double v) {
        return v - floorToInt(v);
    }

    private static double complementFraction(double v) {
        return 1.0 - fraction(v);
    }

    public void drawLine(double x1, double y1, double x2, double y2) {
        boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
        double tmp;
        if (steep) {
            tmp = x1; x1 = y1; y1 = tmp;
            tmp = x2; x2 = y2; y2 = tmp;
        }
        if (x1 > x2) {
            tmp = x1; x1 = x2; x2 = tmp;
            tmp = y1; y1 = y2; y2 = tmp;
        }
        double dx = x2 - x1;
        double dy = y2 - y1;
        // After the swaps, dx is zero only when both endpoints coincide, and gradient 1.0 only
        // avoids dividing by zero.
        double gradient = (dx == 0) ? 1.0 : dy / dx;

        int xEnd = roundToInt(x1);
        double yEnd = y1 + gradient * (xEnd - x1);
        int ypxl1 = floorToInt(yEnd);

        // When both ends fall in one column, a single pair is plotted, dimmed by the line's
        // length. For example, x1=2.1 and x2=2.4 at y 3.25 give 0.225 to row 3 and 0.075 to row 4.
        if (roundToInt(x2) == xEnd) {
            double fyAtSum = x2 - x1;
            if (steep) {
                plot(ypxl1, xEnd, complementFraction(yEnd) * fyAtSum);
                plot(ypxl1 + 1, xEnd, fraction(yEnd) * fyAtSum);
            } else {
                plot(xEnd, ypxl1, complementFraction(yEnd) * fyAtSum);
                plot(xEnd, ypxl1 + 1, fraction(yEnd) * fyAtSum);
            }
            return;
        }

        int xpxl1 = xEnd;
        // Horizontal coverage of the first column: x1=2.2 covers 0.3 of the pixel spanning 1.5 to
        // 2.5.
        double fy = complementFraction(x1 + 0.5);
        ypxl1 = floorToInt(yEnd);
        if (steep) {
            plot(ypxl1, xpxl1, complementFraction(yEnd) * fy);
            plot(ypxl1 + 1, xpxl1, fraction(yEnd) * fy);
        } else {
            plot(xpxl1, ypxl1, complementFraction(yEnd) * fy);
            plot(xpxl1, ypxl1 + 1, fraction(yEnd) * fy);
        }
        double intery = yEnd + gradient;

        int xPxl2 = roundToInt(x2);
        double yPxl2 = y2 + gradient * (xPxl2 - x2);
        // End coverage: x2=5.2 covers 0.7 of the pixel spanning 4.5 to 5.5.
        double fx = fraction(x2 + 0.5);
        int ypxl2 = floorToInt(yPxl2);

        if (steep) {
            plot(ypxl2, xPxl2, complementFraction(yPxl2) * fx);
            plot(ypxl2 + 1, xPxl2, fraction(yPxl2) * fx);
        } else {
            plot(xPxl2, ypxl2, complementFraction(yPxl2) * fx);
            plot(xPxl2, ypxl2 + 1, fraction(yPxl2) * fx);
        }

        if (steep) {
            // Interior columns get full weight, split by the fractional y. For example, intery
            // 3.25 gives 0.75 to row 3 and 0.25 to row 4.
            for (int x = xpxl1 + 1; x < xPxl2; x++) {
                ypxl1 = floorToInt(intery);
                double rem = intery - ypxl1;
                plot(ypxl1, x, 1.0 - rem);
                plot(ypxl1 + 1, x, rem);
                intery += gradient;
            }
        } else {
            for (int x = xpxl1 + 1; x < xPxl2; x++) {
                ypxl1 = floorToInt(intery);
                double rem = intery - ypxl1;
                plot(x, ypxl1, 1.0 - rem);
                plot(x, ypxl1 + 1, rem);
                intery += gradient;
            }
        }
    }
}
