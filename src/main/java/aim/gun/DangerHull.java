package aim.gun;

import java.util.Arrays;

/**
 * The convex hull of a 36 px body box at the origin and the same box moved
 * by an offset. {@link #coveredArea} integrates, across a direction, the
 * hull's extent along that direction, each extent capped at the direction's
 * length.
 */
final class DangerHull {

    /**
     * The hull and its per-vertex scratch arrays are filled in once and reused by every
     * coveredArea call, so one instance serves one caller at a time.
     */
    private final double[] cx, cy;      // vertices, CCW
    private final double[] pdp;         // per vertex: component perpendicular to the direction
    private final double[] cand;        // perpendicular components, sorted
    private final double[] proj;        // per vertex: component along the direction
    private final double[] laneLo, laneHi; // per edge: perpendicular range it spans
    private final double[] lower, upper; // per sorted perpendicular: min/max along the direction

    DangerHull(double dx, double dy) {
        final double rad = 18.0;
        // Corners of an 18 px half-size box at the origin and at (dx, dy).
        final double[][] cornersWaveMode = {
            { -rad, -rad }, { rad, -rad }, { 18.0, 18.0 }, { -rad, rad },
            { -rad + dx, -rad + dy }, { rad + dx, -rad + dy },
            { rad + dx, rad + dy }, { -rad + dx, rad + dy }
        };
        final double[][] hull = convexHull(cornersWaveMode);
        cx = new double[hull.length]; cy = new double[hull.length];
        for (int i = 0; i < hull.length; i++) { cx[i] = hull[i][0]; cy[i] = hull[i][1]; }
        final int n = hull.length;
        pdp = new double[n];
        cand = new double[n];
        proj = new double[n];
        laneLo = new double[n]; laneHi = new double[n];
        lower = new double[n]; upper = new double[n];
    }

    /** The hull's area measured across (dx, dy), with the extent along that
     *  direction capped at its length; 0 for a zero vector. */
    double coveredArea(double dx, double dy) {
        double length = Math.hypot(dx, dy);
        if (length < 1e-09) {
            return 0.0;
        }
        double ux = dx / length;
        double uy = dy / length;
        // (nx, ny) is the left normal of the unit direction.
        double nx = -uy;
        double ny = ux;
        int n = cx.length;
        for (int v = 0; v < n; v++) {
            double x = cx[v];
            double y = cy[v];
            double perp = x * nx + y * ny;
            pdp[v] = perp;
            proj[v] = x * ux + y * uy;
            // insertion sort of the perpendicular components
            int slot;
            // The hull has at most 8 vertices, so an insertion sort suffices.
            for (slot = v; slot > 0 && cand[slot - 1] > perp; slot--) {
                cand[slot] = cand[slot - 1];
            }
            cand[slot] = perp;
        }
        double first = pdp[0];
        for (int v = 0; v < n; v++) {
            double from = pdp[v];
            double to = v + 1 == n ? first : pdp[v + 1];
            // Each edge's perpendicular range is widened by 1e-9 so that a sorted value equal to
            // an endpoint still falls inside it.
            if (from <= to) {
                laneLo[v] = from - 1e-09;
                laneHi[v] = to + 1e-09;
            } else {
                laneLo[v] = to - 1e-09;
                laneHi[v] = from + 1e-09;
            }
        }
        computeSupports(ux, uy);
        double area = 0.0;
        double prevPerp = cand[0];
        // A slice that no edge reached keeps +∞/−∞ bounds, and this test turns it into width 0.
        double prevWidth = upper[0] > lower[0] ? upper[0] - lower[0] : 0.0;
        for (int k = 1; k < n; k++) {
            double perp = cand[k];
            // Repeated perpendicular values would give zero-width strips, so they are skipped.
            if (!(perp - prevPerp < 1e-12)) {
                double width = upper[k] > lower[k] ? upper[k] - lower[k] : 0.0;
                // Trapezoid rule between consecutive slices, with each width capped at the
                // direction's length.
                area += clippedTrapezoid(prevWidth, width, perp - prevPerp, length);
                prevPerp = perp;
                prevWidth = width;
            }
        }
        return area;
    }

    /** For each sorted perpendicular value, the min and max along (ux, uy)
     *  over the hull edges that cross it. */
    private void computeSupports(double ux, double uy) {
        int n = cx.length;
        for (int k = 0; k < n; k++) {
            lower[k] = Double.POSITIVE_INFINITY;
            upper[k] = Double.NEGATIVE_INFINITY;
        }
        for (int v = 0; v < n; v++) {
            double lo = laneLo[v];
            double hi = laneHi[v];
            int k;
            // Moves to the first sorted value at or above the edge's low end.
            for (k = 0; k < n && cand[k] < lo; k++) { }
            if (k != n && !(cand[k] > hi)) {
                int next = v + 1 == n ? 0 : v + 1;
                double start = pdp[v];
                double span = pdp[next] - start;
                // An edge with no perpendicular extent cannot be interpolated.
                if (span < 1e-12 && span > -1e-12) {
                    // edge parallel to the direction: both ends bound it
                    double along0 = proj[v];
                    double along1 = proj[next];
                    for (; k < n && cand[k] <= hi; k++) {
                        if (along0 < lower[k]) {
                            lower[k] = along0;
                        }
                        if (along1 < lower[k]) {
                            lower[k] = along1;
                        }
                        if (along0 > upper[k]) {
                            upper[k] = along0;
                        }
                        if (along1 > upper[k]) {
                            upper[k] = along1;
                        }
                    }
                } else {
                    double x0 = cx[v];
                    double y0 = cy[v];
                    double ex = cx[next] - x0;
                    double ey = cy[next] - y0;
                    for (; k < n && cand[k] <= hi; k++) {
                        // s can fall just outside [0, 1] because of the 1e-9 widening, so it is
                        // clamped to stay on the edge.
                        double s = (cand[k] - start) / span;
                        double clamped = s <= 0.0 ? 0.0 : s >= 1.0 ? 1.0 : s;
                        double along = (x0 + clamped * ex) * ux + (y0 + clamped * ey) * uy;
                        if (along < lower[k]) {
                            lower[k] = along;
                        }
                        if (along > upper[k]) {
                            upper[k] = along;
                        }
                    }
                }
            }
        }
    }

    /** Area of a strip of the given step whose width runs linearly from
     *  width0 to width1, with the width capped at cap. */
    private static double clippedTrapezoid(double width0, double width1, double step, double cap) {
        if (width0 <= cap && width1 <= cap) {
            return step * (width0 + width1) / 2.0;
        }
        // Both widths at or above the cap make the strip a plain rectangle.
        if (width0 >= cap && width1 >= cap) {
            return step * cap;
        }
        // Where the width reaches the cap. For example, widths 10 to 30, cap 20 and step 4 give
        // below = 2, so the area is 30 + 40 = 70.
        double below = (cap - width0) / (width1 - width0) * step;
        double rest = step - below;
        return width0 < cap ? below * (width0 + cap) / 2.0 + rest * cap : below * cap + rest * (cap + width1) / 2.0;
    }

    /** The convex hull, Andrew's monotone chain, counter-clockwise. */
    private static double[][] convexHull(double[][] pts) {
        double[][] sorted = pts.clone();
        Arrays.sort(sorted, (a, b) -> a[0] != b[0] ? Double.compare(a[0], b[0])
            : Double.compare(a[1], b[1]));
        final int n = sorted.length;
        double[][] h = new double[2 * n][];
        int k = 0;
        for (double[] p : sorted) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], p) <= 1e-12) k--;
            h[k++] = p;
        }
        // The upper chain starts here. t keeps the lower chain from being popped.
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(h[k - 2], h[k - 1], sorted[i]) <= 1e-12) k--;
            h[k++] = sorted[i];
        }
        // The last point repeats the first and is dropped.
        return Arrays.copyOf(h, k - 1);
    }

    /**
     * Positive for a counter-clockwise turn from o to a to b.
     */
    private static double cross(double[] o, double[] a, double[] b) {
        return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
    }
}
