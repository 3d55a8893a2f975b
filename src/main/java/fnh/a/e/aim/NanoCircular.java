/*
 * Predicts a circular path: the target keeps a constant turn rate and speed, stepped through
 * simulateBearing until a bullet from the current origin can reach it.
 */
package fnh.a.e.aim;

import robocode.util.Utils;

/**
 * The {@code nanoCircular} rival: circular prediction from segment 1's reading with the turn
 * rate taken from its heading change against the reference heading when available, else from
 * the current reading and turn rate.
 */
public final class NanoCircular extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        // Both the segment-1 position and referenceHeading must be known; otherwise the live
        // reading and turnRate are used.
        final boolean seg1 = !Double.isNaN(candidate.xs[1]) && !Double.isNaN(candidate.referenceHeading);
        // The heading change used as turn rate is normalized: headings[1] = 0.1 with
        // referenceHeading = 2π − 0.05 gives 0.15, not −6.13.
        return candidate.bearingOffset(seg1
            ? simulateBearing(candidate.originX(), candidate.originY(),
                candidate.xs[1], candidate.ys[1], candidate.headings[1], candidate.velocities[1],
                Utils.normalRelativeAngle(candidate.headings[1] - candidate.referenceHeading),
                candidate.speed())
            : simulateBearing(candidate.originX(), candidate.originY(),
                candidate.x, candidate.y, candidate.heading, candidate.velocity,
                candidate.turnRate, candidate.speed()));
    }

    @Override public String toString() {
        return "nanoCircular";
    }
}
