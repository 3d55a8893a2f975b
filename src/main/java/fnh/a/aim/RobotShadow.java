/*
 * Computes a clipped area for a target direction from a three-corner shape built once from a
 * signed width and height. configure must run first: it folds the input signs into signX and
 * signY, places three corners offset by ±18 and the half extents, and caches the unclipped total
 * in fullArea. overlapArea then mirrors the target by those signs and projects the corners onto
 * the unit direction and its perpendicular. It reorders the corners and sums a rectangle and two
 * trapezoids whose heights are capped at the target distance, using clippedTrapezoidArea for the
 * capped pieces.
 */
package fnh.a.aim;

final class RobotShadow {
    /**
     * Either 1 or -1; multiplying by it makes the width, the height and later the target
     * coordinates non-negative, so the corner layout only has to handle one quadrant.
     */
    private double signX;
    private double signY;

    private double corner0X, corner0Y;
    private double corner1X, corner1Y;
    private double corner2X, corner2Y;

    private double fullArea;

    /**
     * Example: configure(10, -4) gives signX 1, signY -1, halfW 5 and halfH 2, corners (-23, -20),
     * (13, -20) and (23, -16), and fullArea 72 * 25 = 1800. Calling it again overwrites all of
     * this state.
     */
    void configure(double width, double height) {
        signX = width < 0 ? -1 : 1;
        signY = height < 0 ? -1 : 1;

        double w = width * signX;
        double h = height * signY;
        double halfW = w / 2;
        double halfH = h / 2;

        corner0X = -18 - halfW;
        corner0Y = -18 - halfH;

        corner1X = 18 - halfW;
        corner1Y = -18 - halfH;

        corner2X = 18 + halfW;
        corner2Y = -18 + halfH;

        fullArea = 72.0 * (18.0 + halfW + halfH);
    }

    /**
     * Returns 0 for a zero-length target, fullArea when both capped heights fit within the target
     * distance len, and otherwise twice the summed rectangle and trapezoid pieces. Before any
     * configure call signX and signY are 0, so len is 0 and the result is 0.
     */
    double overlapArea(double targetX, double targetY) {
        double sx = targetX * signX;
        double sy = targetY * signY;
        double len = Math.sqrt(sx * sx + sy * sy);
        // Guards the divisions below; for example, target (0, 0) returns 0 instead of dividing by
        // zero.
        if (len < 1e-9) return 0.0;

        double ux = sx / len;
        double uy = sy / len;

        // Project each corner onto the rotated frame (u-axis = direction, v-axis = perpendicular)
        double p0 = corner0Y * ux - corner0X * uy;
        double a0 = corner0X * ux + corner0Y * uy;
        double p1 = corner1Y * ux - corner1X * uy;
        double a1 = corner1X * ux + corner1Y * uy;
        double p2 = corner2Y * ux - corner2X * uy;
        double a2 = corner2X * ux + corner2Y * uy;

        // Rotate the corners so the one with the largest |p| comes first
        double ap0, va0, ap1, va1, ap2, va2;
        double abs0 = p0 < 0 ? -p0 : p0;
        double abs1 = p1 < 0 ? -p1 : p1;
        double abs2 = p2 < 0 ? -p2 : p2;

        // The two rotated cases cycle the corners and negate the one that wraps around, keeping
        // their cyclic order while putting the largest |p| in ap0. Ties favour corner 0, then
        // corner 1.
        if (abs0 >= abs1 && abs0 >= abs2) {
            ap0 = p0; va0 = a0;
            ap1 = p1; va1 = a1;
            ap2 = p2; va2 = a2;
        } else if (abs1 >= abs2) {
            ap0 = p1; va0 = a1;
            ap1 = p2; va1 = a2;
            ap2 = -p0; va2 = -a0;
        } else {
            ap0 = p2; va0 = a2;
            ap1 = -p0; va1 = -a0;
            ap2 = -p1; va2 = -a1;
        }

        // Make ap0 non-negative
        if (ap0 < 0) {
            ap0 = -ap0;
            va0 = -va0;
            ap1 = -ap1;
            va1 = -va1;
            ap2 = -ap2;
            va2 = -va2;
        }

        // Area from clipped trapezoids
        double area = 0.0;

        // The branch depends on whether |ap2| fits within ap1; each branch picks its own peak and
        // rectangle width dw before computing the two edge heights v0 and v2.
        double absP = ap2 < 0 ? -ap2 : ap2;
        if (absP <= ap1) {
            double peak = ap1;
            double dw = absP;

            double det0 = ap0 + ap2;
            // The slope falls back to 0 when the denominator is at most 1e-12, so nearly
            // coincident projections never divide by zero.
            double slope0 = det0 > 1e-12 ? (va2 + va0) / det0 : 0;
            double v0 = va1 + va2 + (-ap1 - ap2) * slope0;

            double v2;
            if (ap2 >= 0) {
                v2 = va2 + va2 + (-ap2 - ap2) * slope0;
            } else {
                double det2 = ap1 - ap2;
                double slope2 = det2 > 1e-12 ? (va1 - va2) / det2 : 0;
                v2 = va2 + va1 + (-ap2 - ap1) * slope2;
            }
            // Heights are compared as magnitudes, so their signs from the projection do not matter
            // against len.
            if (v2 < 0) v2 = -v2;
            if (v0 < 0) v0 = -v0;

            if (v2 <= len && v0 <= len) return fullArea;

            // The rectangle of width dw uses v2 capped at len; the trapezoids run from dw to peak
            // and from peak to ap0, the second tapering to height 0.
            double clipped1 = (v2 < len) ? v2 : len;
            area = dw * clipped1;
            double tr1 = clippedTrapezoidArea(v2, v0, peak - dw, len);
            double tr2 = clippedTrapezoidArea(v0, 0, ap0 - peak, len);
            area = area + tr1 + tr2;
        } else {
            double peak = -ap2;
            double dw = ap1 < 0 ? -ap1 : ap1;

            double det0 = ap0 - ap1;
            double slope0 = det0 > 1e-12 ? (va0 - va1) / det0 : 0;
            double v0 = va2 + va1 + (-ap2 - ap1) * slope0;

            double v2;
            if (ap1 < 0) {
                v2 = va1 + va1 + (-ap1 - ap1) * slope0;
            } else {
                double det2 = ap1 - ap2;
                double slope2 = det2 > 1e-12 ? (va1 - va2) / det2 : 0;
                v2 = va1 + va1 + (-ap1 - ap1) * slope2;
            }
            if (v2 < 0) v2 = -v2;
            if (v0 < 0) v0 = -v0;

            if (v2 <= len && v0 <= len) return fullArea;

            double clipped1 = (v2 < len) ? v2 : len;
            area = dw * clipped1;
            double tr1 = clippedTrapezoidArea(v2, v0, peak - dw, len);
            double tr2 = clippedTrapezoidArea(v0, 0, ap0 - peak, len);
            area = area + tr1 + tr2;
        }

        // Only the summed pieces are doubled; the early fullArea returns skip this step.
        area *= 2;

        return area;
    }

    // Area of a trapezoid clipped to [0, clamp], with v going from va to vb over width span
    private static double clippedTrapezoidArea(double va, double vb, double span, double clamp) {
        // The clamp caps each end height, and span is taken as the trapezoid width.
        if (va <= clamp && vb <= clamp) {
            // Both inside: full trapezoid area
            return span * 0.5 * (va + vb);
        }
        if (va >= clamp && vb >= clamp) {
            // Both outside: entire span is clamped
            return span * clamp;
        }
        // Transition point: v = clamp between va and vb
        double t = (clamp - va) / (vb - va);
        // Only mixed cases reach here, with one end strictly below clamp and the other strictly
        // above, so vb - va is never 0. Example: va 2, vb 6, span 4 and clamp 4 give t 0.5, w 2
        // and rem 2, for an area of 6 + 8 = 14.
        double w = t * span; // width before the crossing
        double rem = span - w; // width after the crossing
        if (va < clamp) {
            // Starts inside, exits to clamp
            return w * 0.5 * (va + clamp) + rem * clamp;
        }
        // Starts at clamp, exits below
        return w * clamp + rem * 0.5 * (clamp + vb);
    }
}
