package app.movement;

import robocode.util.Utils;

/**
 * Follow a bounded-radius orbit around a fixed point. The heading is perpendicular
 * to the center, bent in or out by the radius error scaled by {@code smoothing},
 * and turned further while the point ahead fails the battlefield check.
 */
public final class OrbitDriver implements Driver {

    /** Maximum number of heading adjustments in the wall check. */
    private static final int MAX_STEPS = (int) Math.ceil(2 * Math.PI / 0.1);

    private final double centerX, centerY;
    private final int direction;
    private final double speed;
    private final double radius;
    private final double smoothing;
    private final BattleField board;

    public OrbitDriver(double centerX, double centerY, int direction,
                       double speed, double radius, BattleField battlefield) {
        this(centerX, centerY, direction, speed, radius, 0.5, battlefield);
    }

    /**
     * Construct an orbit around the center with smoothing.
     * @param direction non-negative for one way around, negative for the other
     * @param speed maximum drive speed
     * @param radius the distance from the center the orbit targets
     * @param smoothing largest bend, in radians, applied for the radius error
     * @param battlefield battlefield used for the wall check
     */
    public OrbitDriver(double centerX, double centerY, int direction,
                       double speed, double radius, double smoothing, BattleField battlefield) {
        this.smoothing = smoothing;
        this.centerX = centerX;
        this.centerY = centerY;
        // Zero counts as the positive direction.
        this.direction = direction >= 0 ? 1 : -1;
        this.speed = speed;
        this.radius = radius;
        this.board = battlefield;
    }

    /**
     * Steers along the orbit; drives backwards when already moving backwards or
     * when standing still with a turn of more than 90 degrees.
     * @param state current system state
     */
    @Override
    public void drive(MoveState state, Command command) {
        double dx = state.x - centerX;
        double dy = state.y - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Angle from the center to the robot, in Robocode heading convention.
        double angleToEnemy = StrictMath.atan2(dx, dy);
        // Relative radius error, clamped to [-1, 1]. With radius 400 and distance 500, error is
        // 0.25, which bends 0.125 rad at smoothing 0.5.
        double error = Math.max(-1, Math.min(1, (distance - radius) / radius));
        // Adding the bend to the perpendicular turns toward the center when too far out and away
        // from it when too close.
        double angle = clearHeading(state, angleToEnemy + direction * (Math.PI / 2 + error * smoothing));
        double turn = Utils.normalRelativeAngle(angle - state.heading);
        // Robots drive either end first; reversing avoids turning past 90 degrees from a
        // standstill.
        boolean reverse = state.velocity < 0 || (state.velocity == 0 && Math.abs(turn) > Math.PI / 2);
        if (reverse) {
            // Aim the back at the target heading and ask for a large negative distance, so the
            // speed limit decides the speed.
            command.set(Utils.normalRelativeAngle(turn + Math.PI), -1000, speed);
        } else {
            command.set(turn, 1000, speed);
        }
    }

    /**
     * Turns the heading in 0.05 radian steps in the orbit direction until the point
     * 160 ahead passes the battlefield check, or MAX_STEPS is reached.
     */
    private double clearHeading(MoveState state, double headingRadians) {
        final double AIM_DISTANCE = 160, AIM_CLEARANCE = 20, BEND = 0.05;
        for (int i = 0; i < MAX_STEPS; i++) {
            double aimX = state.x + AIM_DISTANCE * StrictMath.sin(headingRadians);
            double aimY = state.y + AIM_DISTANCE * StrictMath.cos(headingRadians);
            // The loop stops as soon as isBlocked reports false for the aim point. If that never
            // happens, the heading is returned after MAX_STEPS bends.
            if (!board.isBlocked(aimX, aimY, AIM_CLEARANCE)) break;
            headingRadians += direction * BEND;
        }
        return headingRadians;
    }

    @Override
    public String toString() {
        return String.format("Orbit(%.0f, %.0f, %s, v%.1f, d%.0f)", centerX, centerY,
                direction > 0 ? "cw" : "ccw", speed, radius);
    }
}
