/*
 * Runs one tick of robot movement: applyDrive asks a Driver for a command and limits it, then
 * advance turns the heading, updates velocity and position, counts the tick and pushes the robot
 * back inside the field, returning any wall damage. All state lives in the RobotState passed in,
 * which is changed in place, and the velocity helpers are pure functions.
 */
package app.movement;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Stateless physics helpers exposed to the planner. Hot-path methods are
 * static so callers don't have to hold a Kinematics instance.
 */
public final class Kinematics {

    /** Robocode's maximum turn rate. */
    private static final double MAX_TURN_RATE = Rules.MAX_TURN_RATE_RADIANS;

    /**
     * The turn limit falls linearly from the full rate when stopped to 0.4 of it at speed 8; with
     * the 10-degree rate that is 10 - 0.75*|v| degrees, e.g. 4 degrees at full speed.
     */
    public static double maxTurnFor(double velocity) {return Math.min(MAX_TURN_RATE, (0.4D + 0.6D * (1.0D - Math.abs(velocity) / 8.0D)) * MAX_TURN_RATE);}

    /** Let a driver fill the command, then clamp the turn to the rate for the current velocity. */
    public static void applyDrive(Driver driver, RobotState state, MoveCommand cmd) {
        driver.drive(state, cmd);
        // Uses the velocity before this tick's acceleration, as turnHeading in advance does.
        double maxTurn = maxTurnFor(state.velocity);
        // Every comparison with NaN is false, so a NaN turn passes both bounds and is zeroed by
        // the last branch; maxVelocity is not checked here.
        if (cmd.turnRadians > maxTurn) cmd.turnRadians = maxTurn;
        else if (cmd.turnRadians < -maxTurn) cmd.turnRadians = -maxTurn;
        else if (Double.isNaN(cmd.turnRadians)) cmd.turnRadians = 0.0D;
        if (Double.isNaN(cmd.ahead)) cmd.ahead = 0.0D;
    }

    /** Apply physics for one tick given a commanded move. Returns the wall-hit damage (0 if no wall hit). */
    public static double advance(RobotState state, MoveCommand cmd, Battlefield field) {
        // The turn comes first, so the move below uses the new heading; time advances before the
        // wall check, so the clamped state carries the new tick.
        turnHeading(state, cmd.turnRadians);
        accelerateAndMove(state, cmd.ahead, cmd.maxVelocity);
        state.time += 1L;
        return clampToField(state, field);
    }

    private static void turnHeading(RobotState state, double commanded) {
        double maxTurn = maxTurnFor(state.velocity);
        // Turns by at most the limit for the current velocity; the leftover stays local and only
        // picks the normalisation below. A zero command returns before any normalisation.
        if (commanded > 0) {
            if (commanded < maxTurn) {
                state.heading += commanded;
                commanded = 0.0D;
            } else {
                state.heading += maxTurn;
                commanded -= maxTurn;
            }
        } else if (commanded < 0) {
            if (commanded > -maxTurn) {
                state.heading += commanded;
                commanded = 0.0D;
            } else {
                state.heading -= maxTurn;
                commanded += maxTurn;
            }
        } else return;
        /* once the turn is fully done, snap headings that are nearly cardinal */
        state.heading = commanded == 0 ? Utils.normalNearAbsoluteAngle(state.heading) : Utils.normalAbsoluteAngle(state.heading);
    }

    private static void accelerateAndMove(RobotState state, double ahead, double maxVelocity) {
        if (Double.isNaN(ahead)) ahead = 0.0D;
        state.velocity = nextVelocity(state.velocity, ahead, maxVelocity);
        // A stopped robot keeps its position and leaves the cache alone.
        if (state.velocity != 0.0D) {
            /* reuse the cached sin/cos while the heading is unchanged */
            if (state.heading != state.cachedHeading) {
                state.cachedHeading = state.heading;
                state.cachedSin = Math.sin(state.heading);
                state.cachedCos = Math.cos(state.heading);
            }
            state.x += state.velocity * state.cachedSin;
            state.y += state.velocity * state.cachedCos;
        }
    }

    /**
     * Pure velocity-from-commanded-ahead step. Recursive only for the negative-input
     * mirror case, which calls exactly once with positive numbers (max depth 2 total).
     */
    static double nextVelocity(double prevVelocity, double ahead, double maxVelocity) {
        // A negative request is mirrored into a forward one and the result negated, so only the
        // forward cases are handled below.
        if (ahead < 0.0D) return -nextVelocity(-prevVelocity, -ahead, maxVelocity);
        // An infinite ahead leaves only maxVelocity as the limit; otherwise the speed is also
        // capped so the robot can still stop within ahead.
        double limit = (ahead == Double.POSITIVE_INFINITY) ? maxVelocity : Math.min(maxSpeedFor(ahead), maxVelocity);
        // Moving forward: speed rises by at most 1 and falls by at most 2. E.g. velocity 6, ahead
        // 1000, max 8 gives 7; velocity 6, ahead 0 gives max(4, min(0, 7)) = 4.
        if (prevVelocity >= 0.0D) return Math.max(prevVelocity - 2.0D, Math.min(limit, prevVelocity + 1.0D));
        // Moving against the request: velocity -1 gains distanceToStop(1) = 1.5 and becomes 0.5,
        // and it never falls more than 1 below the previous value.
        return Math.max(prevVelocity - 1.0D, Math.min(limit, prevVelocity + distanceToStop(-prevVelocity)));
    }

    /** Highest speed from which the robot can still stop within {@code amount} px. */
    static double maxSpeedFor(double amount) {
        // n is the number of ticks needed to cover amount; e.g. amount 6 gives n = 2 and a speed
        // of 2 + (6 - 2)/2 = 4. An infinite amount makes n infinite and yields 8.
        double n = Math.max(1.0D, Math.ceil((Math.sqrt(4.0D * amount + 1.0D) - 1.0D) / 2.0D));
        if (n == Double.POSITIVE_INFINITY) return 8.0D;
        return (n - 1.0D) * 2.0D + (amount - n / 2.0D * (n - 1.0D) * 2.0D) / n;
    }

    /** Speed change in one tick when reversing from {@code velocity}: braking by 2, then accelerating by 1. */
    static double distanceToStop(double velocity) {
        // Braking by 2 uses velocity/2 of the tick and the rest accelerates by 1; e.g. 1 gives 1 +
        // 0.5 = 1.5, and 4 or more gives 2.
        double timeToStop = velocity / 2.0D;
        return Math.min(1.0D, timeToStop) * 2.0D
            + Math.max(0.0D, 1.0D - timeToStop) * 1.0D;
    }

    private static double clampToField(RobotState state, Battlefield field) {
        // Keeps the robot's center at least 18 px from every wall.
        double wallMargin = 18.0D;
        double minX = wallMargin;
        double minY = wallMargin;
        double maxX = field.getWidth() - 18;
        double maxY = field.getHeight() - 18;
        boolean clamped = false;
        double dx = 0.0D, dy = 0.0D;
        if (state.x < minX) {
            clamped = true;
            dx = minX - state.x;
        } else if (state.x > maxX) {
            clamped = true;
            dx = maxX - state.x;
        }
        if (state.y < minY) {
            clamped = true;
            dy = minY - state.y;
        } else if (state.y > maxY) {
            clamped = true;
            dy = maxY - state.y;
        }
        // Set on every tick, so it reflects only the latest step.
        state.hitWall = clamped;
        if (!clamped) return 0.0D;
        /* project the overshoot onto the heading direction */
        if ((state.heading % (Math.PI / 2.0D)) != 0.0D) {
            double ratio = StrictMath.tan(state.heading);
            if (dx == 0.0D) dx = dy * ratio;
            else if (dy == 0.0D) dy = dx / ratio;
            else if (Math.abs(dx / ratio) > Math.abs(dy)) dy = dx / ratio;
            else if (Math.abs(dy * ratio) > Math.abs(dx)) dx = dy * ratio;
        }
        state.x += dx;
        state.y += dy;
        // The projected correction can push the other axis past its bound, so both are clamped
        // again.
        if (state.x < minX) state.x = minX;
        else if (state.x > maxX) state.x = maxX;
        if (state.y < minY) state.y = minY;
        else if (state.y > maxY) state.y = maxY;
        // The damage comes from the velocity before it is zeroed.
        double hitDamage = Rules.getWallHitDamage(state.velocity);
        state.velocity = 0.0D;
        return hitDamage;
    }
}
