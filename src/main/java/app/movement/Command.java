package app.movement;

import robocode.AdvancedRobot;

/**
 * The three robocode controls a driver sets per tick: a turn, a remaining distance to move
 * (sign = forward/backward) and a speed cap.
 */
public final class Command {

	/** Turn handed to {@code setTurnRightRadians}. */
	public double turn;

	/** Remaining distance to move; the sign selects forward (+) or backward (-). */
	public double ahead;

	/** Speed ceiling handed to {@code setMaxVelocity}, capped at 8. */
	public double maxVelocity = 8;

	/** Sets all three controls; the speed is taken as its absolute value and capped at 8. */
	public Command set(double turn, double ahead, double maxVelocity) {
		this.turn = turn;
		this.ahead = ahead;
		// The absolute value keeps the cap non-negative. Values above robocode's top speed are cut
		// down, so -10 becomes 8.
		this.maxVelocity = Math.min(Math.abs(maxVelocity), 8);
		return this;
	}

	/** Applies the controls to the robot. */
	public void apply(AdvancedRobot robot) {
		// These calls only queue the settings. An AdvancedRobot acts on them at its next execute.
		robot.setTurnRightRadians(turn);
		robot.setAhead(ahead);
		robot.setMaxVelocity(maxVelocity);
	}

	@Override
	public String toString() {
		return "Command{turn=" + turn + ", ahead=" + ahead + ", maxVelocity=" + maxVelocity + "}";
	}
}
