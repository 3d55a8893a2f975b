/*
 * Predicts a straight-line target position over a flight time taken from the current distance,
 * without iterating. It works from the segment's recorded origin and target reading when both are
 * present, and from the live ones otherwise.
 */
package fnh.a.e.aim;

/**
 * The {@code nonIterLinear} rival: a straight-line prediction over the direct flight time
 * from the fire point observed at {@code segment}, or from the current one.
 */
public final class NonIterLinear extends BasePredictor {
    private final int segment;

    public NonIterLinear(final int segment) {
        this.segment = segment;
    }

    @Override double offset(final Candidate candidate) {
        // Both the target's x and the origin's x must be recorded at the segment; each instance is
        // fixed to one segment and named after it.
        final boolean observed = !Double.isNaN(candidate.xs[segment]) && !Double.isNaN(candidate.originXs[segment]);
        return candidate.bearingOffset(observed
            ? predictBearing(candidate.originXs[segment], candidate.originYs[segment],
                candidate.xs[segment], candidate.ys[segment], candidate.headings[segment],
                candidate.velocities[segment], candidate.speed())
            : predictBearing(candidate.originX(), candidate.originY(),
                candidate.x, candidate.y, candidate.heading, candidate.velocity,
                candidate.speed()));
    }

    @Override public String toString() {
        return "nonIterLinear" + segment;
    }
}
