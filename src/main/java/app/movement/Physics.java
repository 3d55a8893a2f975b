package app.movement;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Shared movement physics used by timing and by simulation: speed-dependent
 * turn rate, acceleration and braking, and wall collisions.
 */
public final class Physics {

    /**
     * Base maximum turn rate in radians
     */
    private static final double MAX_TURN_RATE = Rules.MAX_TURN_RATE_RADIANS;

    public static double maxTurnRate(double velocity) {
        // Robocode rule: 10 degrees per tick at rest, down to 4 degrees at speed 8. The min caps
        // it for speeds above 8.
        return Math.min(MAX_TURN_RATE,
                (.4 + .6 * (1 - Math.abs(velocity) / Rules.MAX_VELOCITY)) * MAX_TURN_RATE);
    }

    /**
     * Runs the driver and clamps its turn to the turn rate; NaN turn or distance become 0.
     *
     * @param driver  the policy under consideration
     * @param state   current state of the robot
     * @param command output command to be advanced
     */
    public static void driveAndClamp(Driver driver, MoveState state, Command command) {
        driver.drive(state, command);
        double maxTurn = maxTurnRate(state.velocity);
        // NaN fails both comparisons, so it only reaches the third branch. Keep this order.
        if (command.turn > maxTurn) command.turn = maxTurn;
        else if (command.turn < -maxTurn) command.turn = -maxTurn;
        else if (Double.isNaN(command.turn)) command.turn = 0;
        if (Double.isNaN(command.ahead)) command.ahead = 0;
    }

    /**
     * Advances the state by one tick.
     *
     * @param state   state updated in place to the next tick
     * @param command turn, distance, max speed for the tick
     * @return wall damage taken this tick (0 in the clear)
     */
    public static double advance(MoveState state, Command command, BattleField field) {
        // Turning first means this tick's move uses the new heading.
        turn(state, command.turn);
        accelerate(state, command.ahead, command.maxVelocity);
        state.time++;
        // time is incremented before the wall check, so the damage belongs to the new tick.
        return clampToWalls(state, field);
    }

    /**
     * Applies one tick of turning, limited by the speed-dependent turn rate.
     */
    private static void turn(MoveState state, double distanceRemaining) {
        double maxTurn = maxTurnRate(state.velocity);
        if (distanceRemaining > 0) {
            if (distanceRemaining < maxTurn) {
                state.heading += distanceRemaining;
                distanceRemaining = 0;
            } else {
                state.heading += maxTurn;
                distanceRemaining -= maxTurn;
            }
        } else if (distanceRemaining < 0) {
            if (distanceRemaining > -maxTurn) {
                state.heading += distanceRemaining;
                distanceRemaining = 0;
            } else {
                state.heading -= maxTurn;
                distanceRemaining += maxTurn;
            }
        } else {
            return;
        }
        // When the turn finishes, the heading is snapped to a near-exact angle; mid-turn it is
        // only wrapped into [0, 2π).
        state.heading = distanceRemaining == 0
                ? Utils.normalNearAbsoluteAngle(state.heading)
                : Utils.normalAbsoluteAngle(state.heading);
    }

    /**
     * Updates the velocity and moves along the heading for one tick.
     *
     * @param state  state to advance in place
     * @param ahead  the remaining distance to move
     * @param maxVelocity speed limit for this tick
     */
    private static void accelerate(MoveState state, double ahead, double maxVelocity) {
        if (Double.isNaN(ahead)) ahead = 0;
        state.velocity = nextSpeed(state.velocity, ahead, maxVelocity);
        if (state.velocity != 0) {
            // Trig is recomputed only when the heading changed since the last move.
            if (state.heading != state.cachedHeading) {
                state.cachedHeading = state.heading;
                state.cachedSin = StrictMath.sin(state.heading);
                state.cachedCos = StrictMath.cos(state.heading);
            }
            state.x += state.velocity * state.cachedSin;
            state.y += state.velocity * state.cachedCos;
        }
    }

    /**
     * Velocity after one tick toward moving {@code ahead}, limited by {@code maxVelocity}.
     */
    static double nextSpeed(double speed, double ahead, double maxVelocity) {
        // Negative ahead is solved as a mirror of the positive case.
        if (ahead < 0) return -nextSpeed(-speed, -ahead, maxVelocity);
        // Infinite ahead skips speedFromDistance and allows full maxVelocity.
        double maxSpeed = ahead == Double.POSITIVE_INFINITY
                ? maxVelocity : Math.min(speedFromDistance(ahead), maxVelocity);
        // Speed can drop by at most DECELERATION and rise by at most ACCELERATION. At speed 8 and
        // ahead 0: max(6, min(0, 9)) = 6.
        if (speed >= 0) return Math.max((speed - Rules.DECELERATION),
                Math.min(maxSpeed, speed + Rules.ACCELERATION));
        // From reverse, speed may change by up to brakingLimit toward positive but drop by no more
        // than ACCELERATION.
        return Math.max((speed - Rules.ACCELERATION),
                Math.min(maxSpeed, speed + brakingLimit(-speed)));
    }

    /**
     * Largest speed from which the robot can still stop within {@code distance}.
     */
    static double speedFromDistance(double distance) {
        // Distance 6 gives v = 2, durr = 2 and a result of 2 + (6 - 2) / 2 = 4. Distance 0 gives
        // 0.
        double v = Math.max(1, Math.ceil((Math.sqrt((4 * distance) + 1) - 1) / 2));
        // Infinite distance gives an infinite v, so the speed is capped here.
        if (v == Double.POSITIVE_INFINITY) return Rules.MAX_VELOCITY;
        double durr = (v - 1) * 2;
        return durr + ((distance - (v / 2 * durr)) / v);
    }

    /**
     * Largest one-tick speed change from {@code -absSpeed} toward positive speed:
     * braking first, then accelerating past zero.
     */
    static double brakingLimit(double absSpeed) {
        // absSpeed 1 gives 0.5 * 2 + 0.5 * 1 = 1.5, so speed -1 can reach 0.5. absSpeed of 2 or
        // more gives the full DECELERATION.
        return Math.min(1, absSpeed / 2) * Rules.DECELERATION
                + Math.max(0, 1 - absSpeed / 2) * Rules.ACCELERATION;
    }

    /**
     * clamp state into battlefield
     *
     * @param state  state to correct in place
     * @param field battlefield for wall checks and damage
     * @return wall damage taken
     */
    private static double clampToWalls(MoveState state, BattleField field) {
        // 18 is half of Robocode's 36-pixel robot, so these bounds keep the center off the walls.
        double minX = 18, minY = 18, maxX = field.getWidth() - 18, maxY = field.getHeight() - 18;
        boolean outOfBounds = false;
        double overDx = 0, overDy = 0;
        if (state.x < minX) {
            outOfBounds = true;
            overDx = minX - state.x;
        } else if (state.x > maxX) {
            outOfBounds = true;
            overDx = maxX - state.x;
        }
        if (state.y < minY) {
            outOfBounds = true;
            overDy = minY - state.y;
        } else if (state.y > maxY) {
            outOfBounds = true;
            overDy = maxY - state.y;
        }
        if (!outOfBounds) return 0;
        // At exact multiples of π/2, tan is 0 or unbounded, so the axis overshoot is used as it
        // is.
        if (state.heading % (Math.PI / 2) != 0) {
            double tan = StrictMath.tan(state.heading);
            if (overDx == 0) {
                overDx = overDy * tan;
            } else if (overDy == 0) {
                overDy = overDx / tan;
            } else if (Math.abs(overDx / tan) > Math.abs(overDy)) {
                overDy = overDx / tan;
            } else if (Math.abs(overDy * tan) > Math.abs(overDx)) {
                overDx = overDy * tan;
            }
        }
        state.x += overDx;
        state.y += overDy;
        // A final hard clamp covers any remaining rounding or extreme tan values.
        if (state.x < minX) state.x = minX;
        else if (state.x > maxX) state.x = maxX;
        if (state.y < minY) state.y = minY;
        else if (state.y > maxY) state.y = maxY;
        // Damage must be read before velocity is zeroed.
        double cost = Rules.getWallHitDamage(state.velocity);
        state.velocity = 0;
        return cost;
    }
}
