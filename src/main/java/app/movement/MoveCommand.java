/*
 * Holds one tick's turn, travel distance and speed cap; set fills the fields and applyTo passes
 * them to the robot's pending movement.
 */
package app.movement;

import robocode.AdvancedRobot;
import robocode.Rules;

/**
 * Turn, distance, and velocity-cap command produced by a movement evaluator and applied by the robot.
 */
public final class MoveCommand {
    public double turnRadians;
    public double ahead;
    /**
     * Defaults to the full speed allowed, so a command never passed through set does not limit
     * speed.
     */
    public double maxVelocity = Rules.MAX_VELOCITY;

    /** Replaces this mutable command, caps velocity, and returns the command for call chaining. */
    public MoveCommand set(double turnRadians, double ahead, double maxVelocity) {
        this.turnRadians = turnRadians;
        this.ahead = ahead;
        // Only the magnitude is kept, capped at Robocode's maximum speed, so a negative value
        // never reverses motion; direction comes from the sign of ahead.
        this.maxVelocity = Math.min(Math.abs(maxVelocity), Rules.MAX_VELOCITY);
        return this;
    }

    /** Applies this command's values to the robot. */
    public void applyTo(AdvancedRobot robot) {
        robot.setTurnRightRadians(turnRadians);
        robot.setAhead(ahead);
        robot.setMaxVelocity(maxVelocity);
    }

    /** Reports the mutable command fields for diagnostics. */
    @Override
    public String toString() {
        return "Command{turn=" + turnRadians + ", ahead=" + ahead + ", maxVelocity=" + maxVelocity + '}';
    }
}
