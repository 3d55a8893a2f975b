package aim.gun;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.movement.BattleField;
import app.movement.Command;
import app.movement.MoveState;
import app.movement.Physics;

/**
 * Finds the range of bearings a target can reach by orbiting the shooter either way
 * before the bullet arrives, and zeroes aim weights outside that range.
 */
public final class AngleRangeSolver {
    /** Enough 0.05-radian steps for the orbit driver to turn through half a circle. */
    static final int maxSteps = (int) Math.ceil(20 * Math.PI);
    public static final boolean clip =
            ExperimentSwitches.getBoolean("aim.clip", true);
    /**
     * Scratch state reused by every call, so one solver must not run two computations at once.
     */
    private final MoveState position = new MoveState();
    private final Command velocity = new Command();
    private final OrbitDriver driver = new OrbitDriver();
    /** The reachable angle range relative to the direct bearing, set by {@link #computeAngleRange}. */
    public double minAngle;
    public double maxAngle;

    /**
     * Simulates the target orbiting the shooter in both directions until the bullet would reach it.
     *
     * @param field the battle field the simulated target moves in
     * @return this solver, with {@link #minAngle} and {@link #maxAngle} set
     */
    public AngleRangeSolver computeAngleRange(
            final double sx,
            final double sy,
            final MoveState target,
            final double power,
            final int time,
            final BattleField field) {
        // atan2 of (dx, dy) measures from the +y axis, the same convention the driver's sin and
        // cos use for headings.
        final double bearing = StrictMath.atan2(target.x - sx, target.y - sy);
        final double targetDist = Math.hypot(target.x - sx, target.y - sy);
        // Both limits start at 0, so the direct bearing is always inside the range.
        minAngle = 0.0;
        maxAngle = 0.0;

        for (int side = -1; side <= 1; side += 2) {
            driver.setup(sx, sy, side, targetDist, field);
            // Each side starts from the target's real state.
            position.copyFrom(target);

            // At most 150 ticks per side; the angle of the tick that meets the stop test is still
            // recorded.
            for (int tick = 1; tick <= 150; ++tick) {

                Physics.driveAndClamp(driver, position, velocity);
                Physics.advance(position, velocity, field);

                double angle = normalizeAngle(StrictMath.atan2(
                        position.x - sx, position.y - sy) - bearing);

                if (angle < minAngle) {
                    minAngle = angle;
                }
                if (angle > maxAngle) {
                    maxAngle = angle;
                }
                // Stop once the bullet has travelled as far as the target is away.
                if (Math.hypot(position.x - sx, position.y - sy) <= power * (time + tick)) {
                    break;
                }
            }
        }
        return this;
    }

    /**
     * Zeroes the weights of the aim angles outside the reachable range, widened by the
     * angle of an 18-unit half-width at the target's distance, and picks the heaviest remaining angle.
     * Returns the given aim unchanged if no angle keeps a positive weight.
     */
    public AimSolution filterHits(
            final AimSolution aim,
            final MoveState target,
            final double power,
            final long time,
            final BattleField field) {
        final double sx = aim.origin.getX();
        final double sy = aim.origin.getY();
        // The negated time is what computeAngleRange adds to each simulated tick.
        computeAngleRange(sx, sy, target, power, (int) -time, field);
        final double bearing = StrictMath.atan2(target.x - sx, target.y - sy);

        // Widens the range by about 0.045 rad at a distance of 400.
        final double margin = Math.atan2(18.0, Math.hypot(target.x - sx, target.y - sy));

        final double[] weights = aim.weights.clone();
        int best = -1;

        for (int i = 0; i < weights.length; ++i) {
            double angle = normalizeAngle(aim.angles[i] - bearing);
            if (angle < minAngle - margin || angle > maxAngle + margin) {
                weights[i] = 0.0;
            } else if (best < 0 || weights[i] > weights[best]) {
                best = i;
            }
        }

        // weights is a copy, so the given aim is never modified; the new solution selects best.
        return (best < 0 || weights[best] <= 0.0) ? aim: new AimSolution(aim.origin, aim.angles, weights, aim.bulletOffsets, best);
    }

    /** Reduces an angle to [-PI, PI]. */
    private static double normalizeAngle(double angle) {
        while (angle > Math.PI) angle -= 2 * Math.PI;
        while (angle < -Math.PI) angle += 2 * Math.PI;
        return angle;
    }

}
