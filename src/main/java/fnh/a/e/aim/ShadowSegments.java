package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.movement.Battlefield;
import app.movement.Planner;

import robocode.util.Utils;

// Angular shadows that a bullet moving in a straight line casts on a wave, measured relative to
// the wave's fire angle. Each tick's segment of the bullet path is clipped to the ring between the
// wave's radii at the previous and the current tick.
public final class ShadowSegments {
    public static final boolean crossTick = ExperimentSwitches.getBoolean("shadow.crossTick", true);

    private final int slots;
    private final int maxTicks;
    private final double[] startAngles;
    private final double[] endAngles;
    private int count;
    // Cross-tick shadows are kept in their own lists, with twice the per-tick capacity.
    private final double[] crossStarts;
    private final double[] crossEnds;
    private int crossCount;
    private boolean crossing;

    public ShadowSegments() {
        this(Planner.HORIZON);
    }

    public ShadowSegments(int maxTicks) {
        this.maxTicks = maxTicks;
        // Each addSegment call can add two arcs when the inner circle splits its window, so two
        // slots per tick. With 160 ticks that gives 322 slots.
        slots = 2 * (maxTicks + 1);
        startAngles = new double[slots];
        endAngles = new double[slots];
        // Each tick can add two cross segments of up to two arcs each, so four slots per tick.
        crossStarts = new double[2 * slots];
        crossEnds = new double[2 * slots];
    }

    // Records the shadows of a bullet fired from the given position at the given heading and speed,
    // for at most the given number of ticks or until it nears a wall.
    public void addSegments(Candidate wave, double enemyX, double enemyY, double heading, double speed,
                            long time, int ticks, Battlefield field) {
        // Both lists restart on every call, so only the shadows of the latest bullet path remain.
        count = 0;
        crossCount = 0;
        double originX = wave.originX();
        double originY = wave.originY();
        // Robocode headings run clockwise from north, so x takes the sine and y the cosine.
        double vx = speed * Math.sin(heading);
        double vy = speed * Math.cos(heading);
        double relX = enemyX - originX;
        double relY = enemyY - originY;
        int limit = Math.min(ticks, maxTicks);
        for (int tick = 1; tick <= limit; tick++) {
            double nextRelX = relX + vx;
            double nextRelY = relY + vy;
            double nextX = originX + nextRelX;
            double nextY = originY + nextRelY;
            // The loop stops at the first position within 3 units of a wall, and no later tick is
            // recorded.
            if (nextX - 3.0 <= 0 || nextY - 3.0 <= 0
                    || nextX + 3.0 >= field.getWidth() || nextY + 3.0 >= field.getHeight()) {
                break;
            }
            long t = time + tick;
            // Ticks at or before the wave's fire time have no ring yet, because its radius would
            // be zero or negative.
            if (t > wave.fireTime()) {
                addSegment(wave, relX, relY, nextRelX, nextRelY,
                        wave.distanceTravelled(t - 1), wave.distanceTravelled(t));
            }
            if (crossTick) {
                // This flag sends addArc output to the cross lists, so it must be false again
                // before the next tick's main segment.
                crossing = true;
                // This tick's segment against the previous tick's ring.
                if (t - 1 > wave.fireTime()) {
                    addSegment(wave, relX, relY, nextRelX, nextRelY,
                            wave.distanceTravelled(t - 2), wave.distanceTravelled(t - 1));
                }
                // The previous tick's segment against this tick's ring.
                if (tick > 1 && t > wave.fireTime()) {
                    addSegment(wave, relX - vx, relY - vy, relX, relY,
                            wave.distanceTravelled(t - 1), wave.distanceTravelled(t));
                }
                crossing = false;
            }
            relX = nextRelX;
            relY = nextRelY;
        }
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public int crossCount() {
        return crossCount;
    }

    public double crossStart(int i) {
        return crossStarts[i];
    }

    public double crossEnd(int i) {
        return crossEnds[i];
    }

    int count() {
        return count;
    }

    double startAngle(int i) {
        return startAngles[i];
    }

    double endAngle(int i) {
        return endAngles[i];
    }

    // The bin mass of the wave covered by the merged shadows within an angle range.
    public double coverage(Candidate wave, AngleRange range) {
        if (count == 0 || range.isEmpty()) {
            return 0.0;
        }
        // This sorts both arrays in place as pairs. The merge below depends on ascending starts.
        IntervalSet.sortByStart(startAngles, endAngles, count);
        double total = 0.0;
        double curStart = startAngles[0];
        double curEnd = endAngles[0];
        // The loop runs one step past the last interval to flush the final merged run.
        for (int i = 1; i <= count; i++) {
            // Overlapping shadows are merged so shared angles are counted once. For example, [0.1,
            // 0.3] and [0.2, 0.4] become [0.1, 0.4].
            if (i < count && startAngles[i] <= curEnd) {
                curEnd = Math.max(curEnd, endAngles[i]);
            } else {
                double lo = Math.max(curStart, range.getMin());
                double hi = Math.min(curEnd, range.getMax());
                if (hi > lo) {
                    total += wave.bins().massBetween(wave.offsetFactor(lo), wave.offsetFactor(hi));
                }
                if (i < count) {
                    curStart = startAngles[i];
                    curEnd = endAngles[i];
                }
            }
        }
        return total;
    }

    // The part of one segment lying between the two circles, recorded as angular intervals.
    private void addSegment(Candidate wave, double x0, double y0, double x1, double y1, double r0, double r1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        // The segment is P(t) = (x0, y0) + t(dx, dy) for t in [0, 1]. Setting |P(t)|² = r² gives a
        // quadratic in t, and disc is a quarter of its discriminant.
        double segLen2 = dx * dx + dy * dy;
        // Crossings of the outer circle.
        double proj = x0 * dx + y0 * dy;
        double dist2 = x0 * x0 + y0 * y0;
        double disc = proj * proj - segLen2 * (dist2 - r1 * r1);
        if (disc < 0) {
            return; // the line does not reach the outer circle
        }
        double sqrt = Math.sqrt(disc);
        // The roots are clamped to the segment's own span [0, 1].
        double lo = Math.max(0, (-proj - sqrt) / segLen2);
        double hi = Math.min(1, (-proj + sqrt) / segLen2);
        if (lo > hi) {
            return; // the crossings lie outside this segment
        }
        // The inner circle may cut this window into up to two intervals.
        double disc0 = proj * proj - segLen2 * (dist2 - r0 * r0);
        // A zero inner radius or a line that misses the inner circle leaves the whole window in
        // the ring.
        if (r0 > 0 && disc0 > 0) {
            double sqrt0 = Math.sqrt(disc0);
            // Parameters between t0 and t1 lie inside the inner circle and are cut out.
            double t0 = (-proj - sqrt0) / segLen2;
            double t1 = (-proj + sqrt0) / segLen2;
            if (t0 > lo) {
                addArc(wave, x0, y0, dx, dy, lo, Math.min(hi, t0));
            }
            if (t1 < hi) {
                addArc(wave, x0, y0, dx, dy, Math.max(lo, t1), hi);
            }
        } else {
            addArc(wave, x0, y0, dx, dy, lo, hi);
        }
    }

    private void addArc(Candidate wave, double x0, double y0, double dx, double dy, double tLo, double tHi) {
        if (tHi <= tLo) {
            return;
        }
        // Each list stops recording once it is full.
        if (crossing ? crossCount == crossStarts.length : count == slots) {
            return;
        }
        // Like the headings, atan2(x, y) measures angles clockwise from north.
        double startAbs = Math.atan2(x0 + tLo * dx, y0 + tLo * dy);
        // The arc's span is normalized to within ±π around the start angle.
        double span = Utils.normalRelativeAngle(Math.atan2(x0 + tHi * dx, y0 + tHi * dy) - startAbs);
        double rel = Utils.normalRelativeAngle(startAbs - wave.fireAngle);
        if (crossing) {
            // Storing min and max keeps start ≤ end whichever way the bullet sweeps.
            crossStarts[crossCount] = Math.min(rel, rel + span);
            crossEnds[crossCount] = Math.max(rel, rel + span);
            crossCount++;
        } else {
            startAngles[count] = Math.min(rel, rel + span);
            endAngles[count] = Math.max(rel, rel + span);
            count++;
        }
    }
}
