/*
 * Collects the smallest and largest angle, relative to a wave's fire angle, at which a 36x36 box
 * around a target meets the ring the wave sweeps during one tick. addTarget rejects boxes wholly
 * outside the ring, then passes each box corner inside the ring, and each point where the ring's
 * inner or outer circle crosses a box edge, to addAngle, which widens the interval. Repeated
 * addTarget calls widen one interval until reset clears it.
 */
package fnh.a.e.aim;

import robocode.util.Utils;

// An angular interval of one wave, measured from the wave's fire angle.

public final class AngleRange {
    /**
     * The distance from the box centre to a corner, 18√2 ≈ 25.46, which bounds every box point for
     * the quick rejection tests.
     */
    static final double halfDiagonal = 18.0 * Math.sqrt(2.0);

    private double min;
    private double max;
    /**
     * While set, min and max hold stale values; reset only sets this flag, and the first addAngle
     * overwrites both.
     */
    private boolean empty = true;

    public void reset() {
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    // Widens the range by the angles of the target's 36x36 box that lie between the wave's radii at
    // time - 1 and time. Returns false once the wave has already passed the whole box.
    public boolean addTarget(Candidate wave, double x, double y, long time) {
        double originX = wave.originX();
        double originY = wave.originY();
        double nearDist = wave.distanceTravelled(time - 1);
        double farDist = wave.distanceTravelled(time);
        double dx = x - originX;
        double dy = y - originY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        // Example: a centre at distance 100 and an inner radius of 130 gives 130 > 125.46, so the
        // box lies wholly inside the swept disc.
        if (nearDist > dist + halfDiagonal) {
            return false;
        }
        // The outer radius has not reached the nearest box point yet, so nothing is added but the
        // caller keeps the wave.
        if (farDist < dist - halfDiagonal) {
            return true;
        }

        // Squared radii are compared with squared corner distances, with coordinates taken
        // relative to the wave origin.
        double nearSq = nearDist * nearDist;
        double farSq = farDist * farDist;
        double left = dx - 18.0;
        double right = dx + 18.0;
        double bottom = dy - 18.0;
        double top = dy + 18.0;
        addPoint(wave, left, bottom, nearSq, farSq);
        addPoint(wave, left, top, nearSq, farSq);
        addPoint(wave, right, bottom, nearSq, farSq);
        addPoint(wave, right, top, nearSq, farSq);
        // Pass 0 uses the inner circle and pass 1 the outer, so every corner of the box-ring
        // overlap is tested.
        for (int pass = 0; pass < 2; pass++) {
            double rSq = pass == 0 ? nearSq : farSq;
            if (rSq <= 0) {
                continue;
            }
            addVerticalEdge(wave, left, bottom, top, rSq);
            addVerticalEdge(wave, right, bottom, top, rSq);
            addHorizontalEdge(wave, bottom, left, right, rSq);
            addHorizontalEdge(wave, top, left, right, rSq);
        }
        return true;
    }

    private void addPoint(Candidate wave, double x, double y, double rLo, double rHi) {
        double distSq = x * x + y * y;
        if (distSq >= rLo && distSq <= rHi) {
            addAngle(wave, x, y);
        }
    }

    /**
     * Solves x² + y² = r² on the line at x and keeps the roots within the edge; r2 = 100 and x = 6
     * give rem 64 and y = ±8.
     */
    private void addVerticalEdge(Candidate wave, double x, double yLo, double yHi, double r2) {
        double rem = r2 - x * x;
        if (rem < 0) {
            return;
        }
        double sqrt = Math.sqrt(rem);
        if (sqrt >= yLo && sqrt <= yHi) {
            addAngle(wave, x, sqrt);
        }
        if (-sqrt >= yLo && -sqrt <= yHi) {
            addAngle(wave, x, -sqrt);
        }
    }

    private void addHorizontalEdge(Candidate wave, double y, double xLo, double xHi, double r2) {
        double rem = r2 - y * y;
        if (rem < 0) {
            return;
        }
        double sqrt = Math.sqrt(rem);
        if (sqrt >= xLo && sqrt <= xHi) {
            addAngle(wave, sqrt, y);
        }
        if (-sqrt >= xLo && -sqrt <= xHi) {
            addAngle(wave, -sqrt, y);
        }
    }

    private void addAngle(Candidate wave, double dx, double dy) {
        // atan2(dx, dy) measures the angle clockwise from north, as Robocode headings do; it is
        // then made relative to fireAngle and normalized.
        double angle = Utils.normalRelativeAngle(Math.atan2(dx, dy) - wave.fireAngle);
        if (empty) {
            min = angle;
            max = angle;
            empty = false;
        } else {
            if (angle < min) {
                min = angle;
            }
            if (angle > max) {
                max = angle;
            }
        }
    }

}
