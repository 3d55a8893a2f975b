package aim.gun;

import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.target.point.grid.VisitGrid;

import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

/** Integrates the expected hits of a bullet along its flight path over per-tick visit grids. */
public final class HitChanceIntegrator {

    /** Integrates the hit chance of a bullet fired from {@code shooterPos} along {@code bearing}
     *  for the ticks {@code firstTick..minTick}, stopping once the bullet comes near the field's edge.
     *  The last tick reached is stored in {@code outLastTick[0]} when the array is given. */
    public static double expectedHits(
            final Point shooterPos, final double bearing, final double power, final int firstTick,
            final int minTick, final IntFunction<VisitGrid> detailedMaps, final IntUnaryOperator ticksPerBinAt,
            final Point shooterNow, final double cosV, final double sinV, final double w, final double h,
            final int[] outLastTick) {
        // dir is the bullet's unit direction; each tick moves the bullet power units along it.
        final Point dir = MathUtil.unitVector(bearing);
        final double cosF = dir.getX(), sinF = dir.getY();
        // Bullet direction and start offset, rotated into the grid's frame.
        final double evCos = cosV * cosF - sinV * sinF, evSin = cosV * sinF + sinV * cosF;
        // The firing position relative to shooterNow, rotated by (cosV, sinV) in the same way as
        // the direction above.
        final double relX = shooterPos.getX() - shooterNow.getX(), relY = shooterPos.getY() - shooterNow.getY();
        final double sx = relX * cosV - relY * sinV, sy = relX * sinV + relY * cosV;
        final DangerHull danger = new DangerHull(cosF * power, sinF * power);
        double hits = 0;
        int end = 0;
        for (int t = firstTick; t <= minTick; ++t) {
            final double cx = shooterPos.getX() + cosF * power * t;
            final double cy = shooterPos.getY() + sinF * power * t;
            // Stops once the bullet centre is within 3 of a wall, so end keeps the last tick
            // inside; if firstTick is already outside, nothing is added and end stays 0.
            if (cx <= 3.0 || cy <= 3.0 || cx >= w - 3.0 || cy >= h - 3.0) break;
            end = t;
            final int w2 = ticksPerBinAt.applyAsInt(t);
            // The segment from tick t-1 to tick t in the grid's frame; its length is power when
            // (cosV, sinV) is a unit rotation, which the division by power below undoes.
            final double startX = sx + evCos * power * (t - 1), startY = sy + evSin * power * (t - 1);
            final double endX = sx + evCos * power * t, endY = sy + evSin * power * t;
            final VisitGrid g0 = detailedMaps.apply(t);
            double slice = g0.integrateAlong(startX, startY, endX, endY, (ux, uy) -> {
                double dx = ux / w2;
                double dy = uy / w2;
                // The per-tick displacement is capped at a length of 8.
                if (dx * dx + dy * dy > 63.999999936) {
                    final double len = Math.hypot(dx, dy);
                    if (len > 8.0) { dx *= 8.0 / len; dy *= 8.0 / len; }
                }
                // Bullet velocity minus the displacement rotated back out of the grid's frame,
                // i.e. the bullet's motion relative to the target.
                return danger.dangerFor(
                        power * cosF - (dx * cosV + dy * sinV), power * sinF - (-dx * sinV + dy * cosV));
            });
            hits += slice / power;
        }
        if (outLastTick != null) outLastTick[0] = end;
        return hits;

    }
}
