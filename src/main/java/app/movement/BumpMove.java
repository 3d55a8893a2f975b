/*
 * Drives a bump in three phases by tick: until five ticks before endTick it drives to the target
 * point, for the next four ticks it turns to the target heading while pushing at speed 8, and from
 * one tick before endTick it pushes without turning at speed 2. Gain sets the sign and size of the
 * push distance.
 */
package app.movement;

import robocode.util.Utils;

/**
 * The bump: drive to the target point, turn to the target heading over the
 * last ticks, and at the end tick push in the gain's direction at low speed.
 **/
public final class BumpMove implements Driver {
    private final double targetX, targetY, targetHeading, gain;
    private final long endTick;

    BumpMove(double targetX, double targetY, double targetHeading, double gain, long endTick) {
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetHeading = targetHeading;
        this.gain = gain;
        this.endTick = endTick;
    }

    @Override
    public void drive(RobotState me, MoveCommand head) {
        double turn = Utils.normalRelativeAngle(targetHeading - me.heading);
        if (me.time >= endTick - 1) {
            head.set(0, gain * 100, 2);
        } else if (me.time >= endTick - 1 - 4) {
            head.set(turn, gain * 100, 8);
        } else {
            double dx = targetX - me.x, dy = targetY - me.y;
            double dist = Math.sqrt(dx * dx + dy * dy);
            // Within 0.9 of the point it only turns to the target heading.
            if (dist > 0.9) {
                //Drive forward or backward, whichever needs the smaller turn.
                double to = Utils.normalRelativeAngle(StrictMath.atan2(dx, dy) - me.heading);
                // atan(tan) folds the turn into (−90°, 90°), and a negative cosine reverses: a
                // target at 150° becomes a −30° turn driven backward.
                head.set(StrictMath.atan(StrictMath.tan(to)), StrictMath.cos(to) * dist, 8);
            } else {
                head.set(turn, 0, 8);
            }
        }
    }

    @Override
    public String toString() {
        return String.format("Bump(%.0f, %.0f, t%d)", targetX, targetY, endTick);
    }
}
