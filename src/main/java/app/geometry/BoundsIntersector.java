/*
 * Finds where a path that starts inside a width-by-height rectangle, inset 18 units on each side,
 * first reaches the border, and returns the distance travelled with the angle of incidence.
 * rayToBoxExit handles straight paths; circleArcIntersection handles paths bending around a center
 * and falls back to the ray when the start sits on that center. The angle is the arcsine of the
 * direction's component along the hit wall's normal, so a head-on hit gives π/2.
 */
package app.geometry;

public final class BoundsIntersector {
    public static Intercept rayToBoxExit(Point start, double angle, double width, double height) {
        double deltaX = Math.sin(angle);
        double deltaY = Math.cos(angle);
        double minX = 18.0,          maxX = width  - 18.0;
        double minY = 18.0,          maxY = height - 18.0;
        double t = Double.POSITIVE_INFINITY;
        double normalComponent = 0;

        // Each branch keeps the nearest wall the unit direction moves toward; since |sin| and
        // |cos| cannot both be under 1e-9, at least one branch sets t. In a 100×100 box from
        // (50,50) at angle 0, t=(82−50)/1=32 and the angle is π/2.
        if (deltaX >  1e-9 && (maxX - start.getX()) / deltaX < t) {
            t = (maxX - start.getX()) / deltaX;
            normalComponent = Math.abs(deltaX);
        }
        if (deltaX < -1e-9 && (minX - start.getX()) / deltaX < t) {
            t = (minX - start.getX()) / deltaX;
            normalComponent = Math.abs(deltaX);
        }
        if (deltaY >  1e-9 && (maxY - start.getY()) / deltaY < t) {
            t = (maxY - start.getY()) / deltaY;
            normalComponent = Math.abs(deltaY);
        }
        if (deltaY < -1e-9 && (minY - start.getY()) / deltaY < t) {
            t = (minY - start.getY()) / deltaY;
            normalComponent = Math.abs(deltaY);
        }

        // t is negative when the start lies past the wall it heads to, so it is clamped to 0; min
        // keeps asin from getting a rounded value above 1.
        return new Intercept(Math.max(0, t), Math.asin(Math.min(1.0, normalComponent)));
    }

    public static Intercept circleArcIntersection(Point start, Point center, double angle, boolean cw, double width, double height) {
        double minX = 18.0,          maxX = width  - 18.0;
        double minY = 18.0,          maxY = height - 18.0;
        // If start is outside [min, max], every effective point is at min or max.
        Point effectiveStart = new Point(MathUtil.clamp(start.getX(), minX, maxX),
                MathUtil.clamp(start.getY(), minY, maxY));

        Point centerToStart = effectiveStart.minus(center);
        double radius = Math.hypot(centerToStart.getX(), centerToStart.getY());
        if (radius < 1e-9)
            return rayToBoxExit(effectiveStart, angle, width, height);

        Point direction = MathUtil.unitVector(angle);
        // The sign of the cross product of center-to-start and the heading picks which way round
        // the circle the path runs, and cw flips it.
        double orientation = MathUtil.sign(centerToStart.getX() * (direction.getY()) - centerToStart.getY() * direction.getX());
        double sweepDirection = orientation * (cw ? -1 : 1);
        double startAngle = Math.atan2(centerToStart.getY(), centerToStart.getX());
        // Probes a point a tiny sweep along the arc; if that point is already outside the box, the
        // path leaves at once with zero distance.
        Point ph = center.plus(new Point(Math.cos(startAngle + sweepDirection * 1e-6), Math.sin(startAngle + sweepDirection * 1e-6)).scale(radius));
        boolean xOut = ph.getX() < minX || ph.getX() > maxX;
        boolean yOut = ph.getY() < minY || ph.getY() > maxY;
        if (xOut || yOut)
            return new Intercept(0, edgeAngle(startAngle, xOut));

        double bestDeltaAngle = Double.POSITIVE_INFINITY;
        double bestTheta = 0;
        boolean bestIsXEdge = false;

        double[] xEdges = { minX, maxX };
        for (double edgeX : xEdges) {
            // A vertical edge meets the circle at angles ±acos((edge−cx)/r); a ratio beyond ±1
            // means the circle never reaches it.
            double normalizedCosine = (edgeX - center.getX()) / radius;
            if (Math.abs(normalizedCosine) > 1) continue;
            double theta = Math.acos(normalizedCosine);
            for (double candidate : new double[]{ theta, -theta }) {
                double deltaAngle = normalizedAngleDelta(startAngle, candidate, sweepDirection);
                if (deltaAngle < bestDeltaAngle) {
                    bestDeltaAngle = deltaAngle;
                    bestTheta = candidate;
                    bestIsXEdge = true;
                }
            }
        }
        double[] yEdges = { minY, maxY };
        for (double edgeY : yEdges) {
            // A horizontal edge meets the circle at asin((edge−cy)/r) and at π minus that.
            double normalizedSine = (edgeY - center.getY()) / radius;
            if (Math.abs(normalizedSine) > 1) continue;
            double theta = Math.asin(normalizedSine);
            for (double candidate : new double[]{ theta, Math.PI - theta }) {
                double deltaAngle = normalizedAngleDelta(startAngle, candidate, sweepDirection);
                if (deltaAngle < bestDeltaAngle) {
                    bestDeltaAngle = deltaAngle;
                    bestTheta = candidate;
                    bestIsXEdge = false;
                }
            }
        }

        // When no edge is reachable, the whole circumference is returned with angle 0.
        if (bestDeltaAngle == Double.POSITIVE_INFINITY)
            return new Intercept(2 * Math.PI * radius, 0);
        return new Intercept(radius * bestDeltaAngle, edgeAngle(bestTheta, bestIsXEdge));
    }

    private static double edgeAngle(double t, boolean xEdge) {
        // The tangent at θ is (−sin θ, cos θ), so its component normal to an x edge is |sin θ| and
        // to a y edge is |cos θ|.
        return Math.asin(Math.min(1.0, xEdge ? Math.abs(Math.sin(t)) : Math.abs(Math.cos(t))));
    }

    // Shortest positive sweep (in the given direction) from angle `from` to angle `to`,
    // in radians, in (0, 2π]. Identical-position (delta ≈ 0 after wrapping) is treated as
    // "full sweep" so coincidence at start doesn't return 0.
    private static double normalizedAngleDelta(double from, double to, double sweepDirection) {
        // Java's % keeps the dividend's sign, hence the correction: from 0.5 to 0.2 sweeping +1
        // gives −0.3, then 2π−0.3.
        double delta = (sweepDirection * (to - from)) % (2 * Math.PI);
        if (delta < 0)
            delta += 2 * Math.PI;
        if (delta < 1e-9)
            delta = 2 * Math.PI;
        return delta;
    }
}
