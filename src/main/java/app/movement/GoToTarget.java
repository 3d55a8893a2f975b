package app.movement;

import robocode.util.Utils;

/**
 * Drives toward a fixed point, turning by at most a quarter turn and driving
 * backwards when the point lies behind.
 */
public final class GoToTarget implements Driver {
	private final double x;
	private final double y;
	private final double maxSpeed;

	public GoToTarget(double x, double y, double maxSpeed) {
		this.x = x;
		this.y = y;
		this.maxSpeed = maxSpeed;
	}

	public double getX() { return x; }
	public double getY() { return y; }

	@Override
	public void drive(MoveState current, Command out) {
		double deltaX = x - current.x;
		double deltaY = y - current.y;
		double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		// Already on the point: no turn and no distance, avoiding atan2 of zero.
		if (distance == 0) {
			out.set(0, 0, maxSpeed);
			return;
		}
		// atan2(dx, dy) matches Robocode heading, with 0 pointing up and angles growing clockwise.
		double turn = Utils.normalRelativeAngle(StrictMath.atan2(deltaX, deltaY) - current.heading);
		out.set(
			StrictMath.atan(StrictMath.tan(turn)),
			StrictMath.cos(turn) * distance, // distance projected onto the heading; negative drives backwards
			maxSpeed
		);
	}

	@Override
	public String toString() {
		return String.format("GoTo(%.0f, %.0f)", x, y);
	}
}
