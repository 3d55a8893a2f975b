/*
 * Steers around a fixed center. Each call aims along the tangent at the robot's bearing from the
 * center, bends that heading toward the desired radius, rotates it until a 160-px feeler clears
 * the walls, and emits a turn with an unbounded ahead distance capped at the given speed. It keeps
 * no per-tick state, so one instance can drive many simulations.
 */
package app.movement;

import robocode.util.Utils;

/**
 * Orbit around a fixed point {@code (centerX, centerY)}.
 *   - {@code direction} is +1 for clockwise, -1 for counter-clockwise.
 *   - {@code smoothing} scales a radial correction added to the tangent,
 *     spiralling toward the orbit radius.
 *   - Each tick the target heading is rotated until a 160-px feeler
 *     stays clear of the walls.
 *
 * Allocation-free: emits into a caller-supplied MoveCommand.
 */
public final class Orbit implements Driver {

    /** Maximum number of heading adjustments before wall avoidance gives up. */
    private static final int MAX_ADJUST_STEPS = (int) Math.ceil(62.83185307179586);

    private final double centerX, centerY;   /* orbit center              */
    private final double radius;           /* desired orbit distance    */
    private final int direction;        /* +1 = clockwise, -1 = ccw  */
    private final double speed;            /* max forward velocity      */
    private final double smoothing;        /* weight of the radial correction */
    private final Battlefield field;

    /** Constructs an orbit with the default smoothing (0.5). */
    public Orbit(double centerX, double centerY, int direction, double speed, double radius, Battlefield field) {this(centerX, centerY, direction, speed, radius, 0.5D, field);}

    /**
     * @param smoothing weight of the radial correction; 0 keeps a pure tangent
     */
    public Orbit(double centerX, double centerY, int direction, double speed, double radius, double smoothing, Battlefield field) {
        this.smoothing = smoothing;
        this.centerX = centerX;
        this.centerY = centerY;
        // Any non-negative direction becomes +1, so 0 orbits clockwise.
        this.direction = direction >= 0 ? 1 : -1;
        this.speed = speed;
        this.radius = radius;
        this.field = field;
    }

    @Override
    public void drive(RobotState state, MoveCommand cmd) {
        double dx = state.x - centerX;
        double dy = state.y - centerY;
        // E.g. radius 400 at distance 500 gives an error of 0.25, so with smoothing 0.5 the
        // heading turns 0.125 rad past the tangent, toward the center, for either direction;
        // inside the radius it turns outward. At the center itself atan2 gives 0 and the error is
        // -1.
        double dist = Math.sqrt(dx * dx + dy * dy);
        /* absolute bearing of ourselves as seen from center */
        double absBearing = StrictMath.atan2(dx, dy);
        /* relative distance error, positive when outside the radius, clamped to [-1, 1] */
        double spiralBlend = Math.max(-1, Math.min(1, (dist - radius) / radius));
        /* tangent to the circle plus the scaled radial correction */
        double targetHeading = absBearing + direction * (Math.PI / 2.0D + spiralBlend * smoothing);
        /* wall avoidance: rotate heading until the 160-px feeler doesn't hit a wall */
        targetHeading = avoidWalls(state, targetHeading);
        // Shortest signed turn to the target heading.
        double turnRadians = Utils.normalRelativeAngle(targetHeading - state.heading);
        // A robot already reversing, or stopped with the target behind it, drives backwards with
        // the opposite turn and a negative ahead; e.g. stopped with a turn of 2.5 rad it turns by
        // 2.5 - pi, about -0.64 rad, instead. An ahead of 1000 px leaves the speed limited only by
        // speed.
        boolean backward = state.velocity < 0.0D || (state.velocity == 0.0D && Math.abs(turnRadians) > Math.PI / 2.0D);
        if (backward)
            cmd.set(Utils.normalRelativeAngle(turnRadians + Math.PI), -1000.0D, speed);
        else
            cmd.set(turnRadians, 1000.0D, speed);
    }

    /** Rotate the heading by {@code direction*0.05} until the 160-px feeler doesn't hit a wall. */
    private double avoidWalls(RobotState state, double heading) {
        // True when x is at least 180 px from both side walls, so no heading can carry the feeler
        // past the 20-px margin of a vertical wall; the y flag does the same for the top and
        // bottom walls. E.g. width 800 and x 100: 100 - 160 < 20, so headings must be checked.
        boolean directionOnly = (state.x - 160.0D) >= 20.0D && (state.x + 160.0D) <= (field.getWidth() - 20.0D);
        boolean centerShift = (state.y - 160.0D) >= 20.0D && (state.y + 160.0D) <= (field.getHeight() - 20.0D);
        // Far from every wall the heading comes back without any trig.
        if (directionOnly && centerShift) return heading;
        // The 63 steps of 0.05 rad sweep about 3.15 rad in the orbit direction; if none is clear,
        // the fully rotated heading is returned anyway.
        for (int steps = 0; steps < MAX_ADJUST_STEPS; steps++) {
            if ((directionOnly || isXSafe(state.x, heading, field.getWidth()))
                && (centerShift || isYSafe(state.y, heading, field.getHeight()))) return heading;
            heading += direction * 0.05D;      /* 0.05 rad per iteration */
        }
        return heading;
    }

    /**
     * True iff a 160-px feeler at {@code heading} doesn't overshoot a vertical wall.
     * At the wall limit the tip is recomputed with StrictMath.
     */
    static boolean isXSafe(double centerX, double heading, double fieldWidth) {
        double tipX = centerX + 160.0D * Math.sin(heading);
        // Within 1e-6 of a limit the tip is recomputed with StrictMath, which gives the same
        // result on every platform, so the inclusive bound test doesn't depend on tiny differences
        // in Math.sin.
        if (Math.abs(tipX - 20.0D) <= 1e-6D || Math.abs(tipX - (fieldWidth - 20.0D)) <= 1e-6D)
            return inBounds(centerX + 160.0D * StrictMath.sin(heading), fieldWidth);
        return inBounds(tipX, fieldWidth);
    }

    /** Same logic for y / cos axis. */
    static boolean isYSafe(double centerY, double heading, double fieldHeight) {
        double tipY = centerY + 160.0D * Math.cos(heading);
        if (Math.abs(tipY - 20.0D) <= 1e-6D || Math.abs(tipY - (fieldHeight - 20.0D)) <= 1e-6D)
            return inBounds(centerY + 160.0D * StrictMath.cos(heading), fieldHeight);
        return inBounds(tipY, fieldHeight);
    }

    private static boolean inBounds(double coord, double size)  {return coord >= 20.0D && coord <= (size - 20.0D);}

    @Override
    public String toString() {return String.format("Orbit(%.0f, %.0f, %s, v%.1f, d%.0f)", centerX, centerY, direction > 0 ? "cw" : "ccw", speed, radius);}
}
