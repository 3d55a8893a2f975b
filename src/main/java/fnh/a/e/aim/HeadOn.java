/*
 * Models an enemy that fires straight at the bot: its offset is zero, and in tolerant mode it adds
 * kernels at the bearing to the segment-1 fire point and at zero, then spreads extra mass that
 * thins out away from zero.
 */
package fnh.a.e.aim;

import app.geometry.Angles;

/**
 * The {@code headOn} rival: zero offset, plus kernels at the bearing to the fire point
 * observed at segment 1 and at zero, and a small share of the mass spread toward zero.
 */
public final class HeadOn extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        return 0;
    }

    @Override void addExtraTerms(final double[] kernels, final Candidate candidate) {
        // x and y fall back to the live reading separately, each on its own NaN check.
        final double px = Double.isNaN(candidate.xs[1]) ? candidate.x : candidate.xs[1];
        final double py = Double.isNaN(candidate.ys[1]) ? candidate.y : candidate.ys[1];
        addKernel(kernels, Math.max(-1.0, Math.min(1.0, candidate.bearingOffset(Angles.angleOf(candidate.originX(), candidate.originY(), px, py)))), lambda, 1.0);
        addKernel(kernels, 0.0, lambda, 0.5);
        // Add a fixed fraction of the total mass, densest near zero offset.
        double z = 0;
        for (double v : kernels) z += v;
        final double total = z;
        for (int i = 0; i < kernels.length; ++i) {
            final double d = Math.abs(Distribution.binAngle(i));
            // total is taken before this loop, so the added mass does not feed back into itself;
            // each bin at offset 0 gains total·0.01/3/0.05 ≈ total/15, and a bin at 0.45 gains
            // total/150.
            kernels[i] += 0.01 * total / 3.0 / (0.05 + d);
        }
    }

    @Override public String toString() {
        return "headOn";
    }
}
