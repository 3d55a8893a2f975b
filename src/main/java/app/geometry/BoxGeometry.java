/*
 * Distances to the inset box edge for two kinds of path: a straight line along a heading, and a
 * circular arc around a center. Each result is a Hit holding the travel distance and the crossing
 * angle at the edge. circleHit uses boxExit when the radius is zero. It uses safeAsin and
 * angularDistance to choose the first wall crossing in the direction of travel.
 */
package app.geometry;

/**
 * 2D geometry for a box whose usable area is inset by 18 units from each wall.
 * Callers pass the raw box width and height; the functions apply the inset.
 */
public final class BoxGeometry {
    /**
     * Distance to the first inset box edge along a heading (measured from the
     * y axis towards x), plus the angle whose sine is the heading component
     * perpendicular to that edge.
     */
    public static Hit boxExit(Point pos, double heading, double boxWidth, double boxHeight) {
        double s = Math.sin(heading), c = Math.cos(heading);
        double minX = 18.0, maxX = boxWidth - 18.0;
        double minY = 18.0, maxY = boxHeight - 18.0;
        double dist = Double.POSITIVE_INFINITY;
        double sinSlope = 0.0; // |heading component| perpendicular to the winning edge
        // A heading component within 1e-9 of zero is skipped, so an edge that is nearly parallel
        // to the path never gives a huge or infinite distance. For pos (100, 100) in an 800×600
        // box with heading 0, only the +y edge applies: dist = 582 - 100 = 482, and the crossing
        // angle is asin(1) = π/2.
        if (s > 1e-9 && (maxX - pos.getX()) / s < dist) {
            dist = (maxX - pos.getX()) / s;
            sinSlope = Math.abs(s);
        }
        if (s < -1e-9 && (minX - pos.getX()) / s < dist) {
            dist = (minX - pos.getX()) / s;
            sinSlope = Math.abs(s);
        }
        if (c > 1e-9 && (maxY - pos.getY()) / c < dist) {
            dist = (maxY - pos.getY()) / c;
            sinSlope = Math.abs(c);
        }
        if (c < -1e-9 && (minY - pos.getY()) / c < dist) {
            dist = (minY - pos.getY()) / c;
            sinSlope = Math.abs(c);
        }
        // A position already past an edge gives a negative distance, which is floored at 0.
        return new Hit(Math.max(0, dist), Math.asin(Math.min(1.0, sinSlope)));
    }

    /**
     * Arc length from pos around center to the first inset box edge, plus the
     * crossing angle there. The direction of travel follows from the heading
     * and is flipped when {@code isRight} is set.
     */
    public static Hit circleHit(Point pos, Point center, double heading, boolean isRight, double boxWidth, double boxHeight) {
        double minX = 18.0, maxX = boxWidth - 18.0;
        double minY = 18.0, maxY = boxHeight - 18.0;
        // Clamp the start point into the inset box.
        Point start = new Point(MathUtil.clamp(pos.getX(), minX, maxX), MathUtil.clamp(pos.getY(), minY, maxY));
        Point delta = start.minus(center);
        double radius = Math.hypot(delta.getX(), delta.getY());
        // A zero radius has no arc, so the path is treated as the straight line along heading.
        if (radius < 1e-9) {
            Hit h = boxExit(start, heading, boxWidth, boxHeight);
            return h;
        }
        Point forward = MathUtil.unitVector(heading);
        int sign = (isRight ? -1 : 1);
        // The sign of the cross product of delta and forward gives the direction of travel around
        // the center. MathUtil.sign counts a zero result as +1.
        double arcSign = MathUtil.sign(delta.getX() * forward.getY() - delta.getY() * forward.getX()) * sign;
        double startAngle = Math.atan2(delta.getY(), delta.getX());
        double angleStep = 1e-6;
        // A step of 1e-6 radians checks whether the start point sits on an edge and is already
        // moving out. In that case the distance is 0.
        Point deltaStep = new Point(Math.cos(startAngle + arcSign * angleStep), Math.sin(startAngle + arcSign * angleStep));
        Point stepPos = center.plus(deltaStep.scale(radius));
        boolean startsOffX = stepPos.getX() < minX || stepPos.getX() > maxX;
        boolean startsOffY = stepPos.getY() < minY || stepPos.getY() > maxY;
        if (startsOffX || startsOffY) {
            Hit h = new Hit(0.0, safeAsin(startAngle, startsOffX));
            return h;
        }
        double bestAngle = Double.POSITIVE_INFINITY, bestAngleValue = 0.0;
        boolean bestIsX = false;
        for (double wall : new double[]{minX, maxX}) {
            // On the circle x = cx + r·cos a, so an x wall is met at ±acos. It is skipped when the
            // wall lies beyond the radius.
            double cosValue = (wall - center.getX()) / radius;
            if (Math.abs(cosValue) > 1.0) continue;
            double angleHit = Math.acos(cosValue);
            for (double a : new double[]{angleHit, -angleHit}) {
                double distangle = angularDistance(startAngle, a, arcSign);
                if (distangle < bestAngle) {
                    bestAngle = distangle;
                    bestAngleValue = a;
                    bestIsX = true;
                }
            }
        }
        for (double wall : new double[]{minY, maxY}) {
            double sinValue = (wall - center.getY()) / radius;
            if (Math.abs(sinValue) > 1.0) continue;
            // Here y = cy + r·sin a, so a y wall is met at asin and at π − asin.
            double angleHit = Math.asin(sinValue);
            for (double a : new double[]{angleHit, Math.PI - angleHit}) {
                double distangle = angularDistance(startAngle, a, arcSign);
                if (distangle < bestAngle) {
                    bestAngle = distangle;
                    bestAngleValue = a;
                    bestIsX = false;
                }
            }
        }
        // If no wall is within reach, the circle stays inside the box and a full circumference is
        // returned.
        if (bestAngle == Double.POSITIVE_INFINITY) {
            Hit h = new Hit(2 * Math.PI * radius, 0.0);
            return h;
        }
        // The arc length is the radius times the swept angle.
        Hit h = new Hit(radius * bestAngle, safeAsin(bestAngleValue, bestIsX));
        return h;
    }

    private static double safeAsin(double angle, boolean isX) {
        // |sin(angle)| for X-walls, |cos(angle)| for Y-walls.
        double slope = isX ? Math.abs(Math.sin(angle)) : Math.abs(Math.cos(angle));
        return Math.asin(Math.min(1.0, slope));
    }

    private static double angularDistance(double from, double to, double sign) {
        double angularDistance = ((sign * (to - from)) % (2 * Math.PI));
        if (angularDistance < 0) angularDistance += 2 * Math.PI;
        // The sweep is taken mod 2π in the travel direction. A zero sweep counts as a full turn,
        // so the start point itself is never the first crossing.
        return angularDistance < 1e-9 ? 2 * Math.PI : angularDistance;
    }
}
