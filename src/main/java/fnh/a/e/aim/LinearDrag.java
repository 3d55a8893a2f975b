/*
 * Aims a closed-form linear lead at the target as it was at an older fire point, using that
 * point's own origin, then turns the result by how far the fire heading has changed since. If any
 * of the four required readings is NaN, it aims from the live reading with no turn.
 */
package fnh.a.e.aim;

/**
 * The {@code linearDrag} rival: a closed-form linear lead from the fire point observed at
 * {@code segment}, turned by the heading change since then; falls back to the current fire
 * point. The rival name follows the segment it aims with.
 */
public final class LinearDrag extends BasePredictor {
    private final int segment;

    public LinearDrag(final int segment) {
        this.segment = segment;
    }

    @Override double offset(final Candidate candidate) {
        // fireHeadings[0] serves as the current fire heading; all four values must be present for
        // the segment branch to be used.
        final boolean dragKnown = !Double.isNaN(candidate.xs[segment])
            && !Double.isNaN(candidate.originXs[segment])
            && !Double.isNaN(candidate.fireHeadings[segment])
            && !Double.isNaN(candidate.fireHeadings[0]);
        return candidate.bearingOffset(dragKnown
            ? aimBearingOffset(candidate.originXs[segment], candidate.originYs[segment],
                candidate.xs[segment], candidate.ys[segment], candidate.headings[segment],
                candidate.velocities[segment], candidate.speed(),
                // heading change between the segment's fire point and the current one
                candidate.fireHeadings[0] - candidate.fireHeadings[segment])
            : aimBearingOffset(candidate.originX(), candidate.originY(),
                candidate.x, candidate.y, candidate.heading, candidate.velocity,
                candidate.speed(), 0.0));
    }

    @Override public String toString() {
        // The segment is appended, e.g. linearDrag7, so instances built with different segments
        // are told apart.
        return "linearDrag" + segment;
    }
}
